/*
 * A WebView that takes part in nested scrolling, so a scrolling parent can move along with its
 * content. The NestedScrollingChild methods all pass through to childHelper, and onTouchEvent
 * turns vertical drags into pre-scroll and scroll dispatches. nestedOffsetY adds up how far the
 * parent has moved this view during one gesture and is reset on each ACTION_DOWN; lastMotionY
 * holds the previous finger Y with that movement taken out.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private int lastMotionY;

    /**
     * Reused output arrays filled by childHelper; index 1 holds the vertical value.
     */
    private final int scrollOffset[] = {0, 0};
    private final int scrollConsumed[] = {0, 0};
    private int nestedOffsetY;

    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(final Context context) {
        super(context);

        initScrolling();
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initScrolling();
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initScrolling();
    }

    /**
     * Called by every constructor; the helper must exist first because setNestedScrollingEnabled
     * passes straight to it.
     */
    private void initScrolling() {
        childHelper = new NestedScrollingChildHelper(this);

        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result = false;

        // This copy carries the parent offsets during ACTION_MOVE and is what the WebView receives
        // then; each handled action recycles it.
        final MotionEvent cloned = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(event);

        // Each gesture starts with no parent offset.
        if (action == MotionEvent.ACTION_DOWN) nestedOffsetY = 0;

        // y is read before the shift below, so deltas are measured in the view's own moving
        // coordinates.
        int y = (int) event.getY();
        // The original event, shifted by the total parent movement, is what the WebView gets for
        // down, up and cancel.
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // ACTION_DOWN starts a vertical nested scroll; every other action in this group,
                // including a second finger going down, ends it.
                if (action == MotionEvent.ACTION_DOWN) {
                    lastMotionY = y;

                    // start NestedScroll
                    startNestedScroll(View.SCROLL_AXIS_VERTICAL);

                    result = super.onTouchEvent(event);
                } else {
                    // end NestedScroll
                    stopNestedScroll();

                    result = super.onTouchEvent(event);
                }

                cloned.recycle();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up. For example lastMotionY 200 and y 180 give
                // deltaY 20.
                int deltaY = lastMotionY - y;
                // The parent may take part of the drag first: if it consumes 15 of 20, deltaY
                // drops to 5, and any distance it moved this view is added to the clone and to
                // nestedOffsetY.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    cloned.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Removing the parent's move stops the next delta from counting the view's own
                // shift as finger movement.
                lastMotionY = y - scrollOffset[1];
                // Scrolling stops at the top. For example, oldY 10 and deltaY -30 give newScrollY
                // 0, dyConsumed -10 (what the view scrolled) and dyUnconsumed -20, which goes to
                // the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyUnconsumed = deltaY - (newScrollY - oldY);

                // Reports what the WebView scrolled plus the leftover; if the parent moves the
                // view again, the same offset is applied to lastMotionY, the clone and
                // nestedOffsetY.
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    cloned.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // The WebView scrolls from the shifted clone, not from the original event.
                result = super.onTouchEvent(cloned);

                cloned.recycle();
                break;
            }
        }

        return result;
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
