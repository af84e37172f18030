/*
 * RecyclerView decoration that draws the theme's listDivider between items and reserves space for
 * it, but only above or before items whose view holder turns it on through DividerProvider.
 * getItemOffsets adds the edge padding and the divider's thickness, and onDraw paints the divider
 * in the gap that was reserved. The constructor requires a LinearLayoutManager orientation and
 * treats position 0 as a header that never gets a divider.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    /**
     * Left at its default of false, so view holders that do not implement DividerProvider get no
     * divider.
     */
    private boolean dividerByDefault;
    private int orientation;
    private boolean hasHeader;
    private int padding;
    /**
     * Extra space before the first item after the header and after the last item; it equals
     * padding.
     */
    private int edgeOffset;

    public SelectiveDividerItemDecoration(
            Context context, AttributeSet attrs, int orientation) {
        // ATTRS holds a single theme attribute, so the divider drawable is at index 0.
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        // The orientation is checked only after the drawable is read; any value other than
        // VERTICAL or HORIZONTAL throws.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;

        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = padding;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private boolean isDividerVisible(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerProvider) {
            return ((DividerProvider)viewHolder).isDividerEnabled();
        } else {
            return dividerByDefault;
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int intrinsicHeight = divider.getIntrinsicHeight();
        // Start at one - this avoid drawing a separator for the first child
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            // Draw a separator if we're allowed to draw above this child
            if (isDividerVisible(child, parent)) {
                final RecyclerView.LayoutParams layoutParams =
                        (RecyclerView.LayoutParams) child.getLayoutParams();

                // Adding 0.5 before the int cast rounds a non-negative translation to the nearest
                // pixel, so the divider follows items while they are animating.
                final int translationY = (int) (child.getTranslationY() + 0.5f);
                // The divider is drawn just above the child's margin box, inside the gap
                // getItemOffsets reserves above it, where the child's background can't cover it.
                final int bottom = child.getTop() - layoutParams.topMargin + translationY;
                // The divider fills the intrinsicHeight pixels directly above that edge, the same
                // amount getItemOffsets adds to the top offset.
                final int top = bottom - intrinsicHeight;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int intrinsicWidth = divider.getIntrinsicWidth();
        // Start at one - this avoid drawing a separator for the first child
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isDividerVisible(child, parent)) {
                final RecyclerView.LayoutParams layoutParams =
                        (RecyclerView.LayoutParams) child.getLayoutParams();

                final int translationX = (int) (child.getTranslationX() + 0.5f);
                // Drawn just before the child's margin box, in the gap getItemOffsets reserves.
                final int right = child.getLeft() - layoutParams.leftMargin + translationX;
                final int left = right - intrinsicWidth;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Returns NO_POSITION (-1) for a view that is not laid out at a position; that value gets
        // no divider space. getAdapter() must be non-null.
        int itemPos = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int leading, trailing;

        // With hasHeader set, position 1 is the first content item and gets the leading edge
        // offset. If that item is also the last one, this branch wins and it gets no trailing
        // offset.
        if (itemPos == (hasHeader ? 1 : 0)) {
            leading = edgeOffset;
            trailing = 0;
        } else if (itemPos == itemCount - 1) {
            leading = 0;
            trailing = edgeOffset;
        } else {
            leading = 0;
            trailing = 0;
        }

        // Position 0 never reserves divider space. With padding 16 and a 1px divider in vertical
        // mode, position 1 gets top 16+16+1=33, a middle item gets 17, and the last item gets top
        // 17 and bottom 16.
        if (itemPos > 0 && isDividerVisible(view, parent)) {
            leading = leading + padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leading + divider.getIntrinsicHeight(), 0, trailing);
            } else {
                outRect.set(leading + divider.getIntrinsicWidth(), 0, trailing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leading, 0, trailing);
            } else {
                outRect.set(leading, 0, trailing, 0);
            }
        }
    }

    /**
     * The platform's listDivider theme attribute, read in the constructor.
     */
    private static final int[] ATTRS = new int[] { android.R.attr.listDivider };

    /**
     * Implemented by a view holder to choose, item by item, whether a divider goes before it.
     */
    public interface DividerProvider {
        boolean isDividerEnabled();
    }
}
