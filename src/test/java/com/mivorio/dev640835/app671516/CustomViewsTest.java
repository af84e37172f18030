/*
 * Checks the app's custom views under Robolectric by building each one from an attribute set or a
 * layout, giving it a fixed size and then reading back what it measured, drew, animated,
 * dispatched or tinted. It ends by reading the decode format that Glide was set up with. Every
 * view is built from the same themed context. The layout helper forces exact bounds before a draw.
 * RecordingCanvas poses as a hardware canvas and keeps each rectangle drawn on it, so a test can
 * compare what was drawn against a list.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The custom views that layouts use, inflated from XML attributes or attached, and Glide's module. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * Wraps the test application in AppTheme so that views built here resolve theme attributes as
     * they would inside an activity.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** A hardware canvas that keeps the rectangles drawn on it. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Each rectangle is copied on arrival, so a later change to the passed object leaves the
         * recorded copy unchanged.
         */
        final List<Rect> rects = new ArrayList<>();

        /**
         * The 100 x 200 backing bitmap matches the size the scrim test lays its layouts out at.
         */
        RecordingCanvas() { super(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)); }

        /**
         * Only the Rect overload is captured, so rectangles drawn through other overloads never
         * reach the list.
         */
        @Override public void drawRect(Rect r, Paint paint) { rects.add(new Rect(r)); }
        /**
         * Reporting hardware acceleration, together with the 4096 x 2048 limits below, gives the
         * texture test known values to expect in TextureLimits.
         */
        @Override public boolean isHardwareAccelerated() { return true; }
        @Override public int getMaximumBitmapWidth() { return 4096; }
        @Override public int getMaximumBitmapHeight() { return 2048; }
    }

    /**
     * EXACTLY specs leave the view no choice of size, and layout at the origin then makes its
     * bounds 0,0 to width,height before anything is drawn.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void imageKeepsItsDrawablesRatio() {
        // The fit flags let the view pick both dimensions from the drawable's 2:1 ratio.
        AspectRatioImageView image = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        // With AT_MOST 300 on both axes, the width takes the full 300 and the height follows as
        // 300 / 2 = 150.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }

    @Test
    public void scrimIsDrawnOverTheInsets() {
        // A single scrim colour attribute is shared by all three layout types, which must draw it
        // identically.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build();
        for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)}) {
            layout(layout, 100, 200);
            // The insets are left 10, top 24, right 0 and bottom 48, applied after layout so that
            // the 100 x 200 bounds are already known.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 24, 0, 48)).build());
            // Receiving insets must leave the layout willing to draw, otherwise the scrim would
            // never reach the canvas.
            assertFalse(layout.willNotDraw());

            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            // The expected order is top, bottom, left, then right: the top band runs 0..24, the
            // bottom band 200 - 48 = 152..200, and the left strip 0..10 between them. The right
            // strip has zero width at x = 100 because the right inset is 0, yet it is still drawn.
            assertEquals(List.of(new Rect(0, 0, 100, 24), new Rect(0, 152, 100, 200),
                    new Rect(0, 24, 10, 152), new Rect(100, 24, 100, 152)), canvas.rects);
        }
    }

    @Test
    public void panelFadesOutAndGoesGone() {
        // The duration attribute is 100 ms, and the assertions below use it both for the animation
        // and for the idle time.
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "100").build());
        panel.fadeOut();
        assertEquals(100, panel.getAnimation().getDuration());
        // The panel stays VISIBLE while the fade runs; it only turns GONE once the main looper has
        // been idled past the 100 ms.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void layoutRecordsTheTextureLimitsOnItsFirstHardwareDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context,
                Robolectric.buildAttributeSet().build());
        // One draw on the hardware-like canvas copies its maximum bitmap size into the static
        // TextureLimits fields, which other code can read later.
        layout.draw(new RecordingCanvas());
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        // After that first record the layout has turned its own drawing off.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void webViewPassesNestedScrollsToItsParent() {
        final List<int[]> scrolls = new ArrayList<>();
        // The parent accepts only vertical nested scrolls and records the consumed and unconsumed
        // dy of each one, so a single drag can be checked exactly.
        FrameLayout parent = new FrameLayout(context) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                return axes == View.SCROLL_AXIS_VERTICAL;
            }

            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                scrolls.add(new int[] {dyConsumed, dyUnconsumed});
            }
        };
        // Inflating with attachToRoot true makes the recording FrameLayout the web view's direct
        // parent.
        LayoutInflater.from(context).inflate(R.layout.webview_main, parent, true);
        NestedScrollWebView web = (NestedScrollWebView) parent.findViewById(R.id.webView1);
        // Scrolling 10 px down caps how far the view itself can scroll back toward the top.
        web.scrollTo(0, 10);

        long now = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 500, 0));
        // A nested parent exists only because the parent above returned true for the vertical axis
        // on ACTION_DOWN.
        assertTrue(web.hasNestedScrollingParent());
        // A 30 px drag down from 10 px below the top: the view scrolls 10, the parent gets the 20.
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 530, 0));
        assertEquals(1, scrolls.size());
        // Both values are negative because the finger moving from y 500 to 530 scrolls the content
        // toward its top.
        assertArrayEquals(new int[] {-10, -20}, scrolls.get(0));
    }

    @Test
    public void imageTintFollowsItsState() {
        // The tint refers to a platform colour state list, so its colour depends on the view's
        // drawable state.
        TintableImageView image = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        ColorStateList tint = context.getColorStateList(android.R.color.primary_text_light);
        // The expected colour is looked up from the image's own current state rather than
        // hard-coded.
        int enabled = tint.getColorForState(image.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setEnabled(false);
        int disabled = tint.getColorForState(image.getDrawableState(), 0);
        // This guards the next check: if both states gave the same colour, the filter would match
        // without ever being updated.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    @Test
    public void dividerIsDrawnAboveEachRowThatAsksForOne() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // No attributes are passed, so the decoration relies on its defaults.
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
        // Rows at even adapter positions ask for a divider, and each row is at least 100 px tall.
        class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
            Row() { super(new View(context)); itemView.setMinimumHeight(100); }
            @Override public boolean isDividerEnabled() { return getAdapterPosition() % 2 == 0; }
        }
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override public Row onCreateViewHolder(ViewGroup parent, int viewType) { return new Row(); }
            @Override public void onBindViewHolder(Row row, int position) { }
            @Override public int getItemCount() { return 4; }
        });
        // A height of 1280 px fits all four 100 px rows, so every row is laid out as a child.
        layout(list, 720, 1280);
        final List<Integer> bottoms = new ArrayList<>();
        // onDraw is called directly with a canvas that records the bottom of each RectF drawn; the
        // state argument is null.
        list.getItemDecorationAt(0).onDraw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(RectF rect, Paint paint) { bottoms.add((int) rect.bottom); }
        }, list, null);
        // Rows sit at tops 0, 100, 200 and 300. Row 0 asks for a divider but gets none, so only
        // row 2 draws one, ending at its top of 200.
        assertEquals(List.of(list.getChildAt(2).getTop()), bottoms);
    }

    @Test
    public void glideStartsWithTheModulesDecodeFormat() {
        // Glide.get builds the singleton from the app's Glide module, and the field is then read
        // by reflection under Glide's internal name.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
