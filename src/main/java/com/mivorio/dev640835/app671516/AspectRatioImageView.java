/*
 * Sizes an image view so its drawable keeps its own aspect ratio, matching the available width,
 * the available height, or both, as chosen by the fit attribute. The constructor reads the XML
 * attributes once into final fields. onMeasure first works out the content box (spec size minus
 * padding) and may shrink it further to a fraction of a named ancestor's size. It then hands the
 * platform measure pass exact sizes derived from the drawable's intrinsic dimensions. Any case it
 * cannot scale goes to the default measurement unchanged.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioParentId;
    /**
     * Fraction of the ratio parent's width the image may use. With its height twin it defaults to
     * 1, and the ancestor cap applies only when either ratio differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit set: 1 fits the width, 2 fits the height, 3 fits both.
        matchWidth = (array.getInt (R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        matchHeight = (array.getInt (R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means there is no ratio parent, so the ancestor cap below is skipped.
        ratioParentId = array.getResourceId (R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio = array.getFloat (R.styleable.AspectRatioImageView_parentWidthRatio, 1);
        heightRatio = array.getFloat (R.styleable.AspectRatioImageView_parentHeightRatio, 1);
        array.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The limits are content-box sizes, so padding is taken off. A 600 px spec with 10 px
        // padding on each side gives 580.
        double maxWidth = View.MeasureSpec.getSize (widthMeasureSpec) - horizontalPadding;
        double maxHeight = View.MeasureSpec.getSize (heightMeasureSpec) - verticalPadding;

        if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Limit maxWidth and maxHeight by the size of the ratio parent
            View parent = (View) getParent();
            while (parent != null) {
                // The search starts at the direct parent and stops at the first ancestor whose id
                // matches.
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double computedWidth, computedHeight;
                        // Only a fixed layout size is positive. MATCH_PARENT (-1) and WRAP_CONTENT
                        // (-2) fall back to the parent's measured size instead.
                        if (layoutParams.width > 0) {
                            computedWidth = layoutParams.width * widthRatio - horizontalPadding;
                        } else {
                            computedWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        if (layoutParams.height > 0) {
                            computedHeight = layoutParams.height * heightRatio - verticalPadding;
                        } else {
                            computedHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // The cap can only lower a limit, and a non-positive computed value is
                        // ignored. For example, a parent 1000 px wide with widthRatio 0.5 and 20
                        // px padding gives 480, which replaces a maxWidth of 580.
                        maxHeight = (computedHeight > 0 && maxHeight > computedHeight ? computedHeight : maxHeight);
                        maxWidth = (computedWidth > 0 && maxWidth > computedWidth ? computedWidth : maxWidth);
                    }
                    break;
                }
                // The root's parent is not a View, so the search ends there.
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        // With no drawable there is no aspect ratio to keep, so the final else measures normally.
        final Drawable d = getDrawable();

        if (d != null) {

            if (matchWidth && matchHeight) {

                // Drawables with no intrinsic size report -1, which fails the positive check below
                // and falls back to default measuring.
                final double contentWidth = d.getIntrinsicWidth();
                final double contentHeight = d.getIntrinsicHeight();

                if (contentWidth > 0 && contentHeight > 0) {
                    // These locals shadow the ratio fields of the same name. Math.abs keeps the
                    // scale non-negative when padding exceeds the spec size.
                    final double widthRatio = Math.abs(maxWidth / contentWidth);
                    final double heightRatio = Math.abs(maxHeight / contentHeight);
                    // The smaller scale makes the image fit inside both limits. A 200x100 drawable
                    // with limits 480x300 gives ratios 2.4 and 3, so the scale is 2.4.
                    final double scaleRatio = Math.min(widthRatio,heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the spec covers the whole view, so the example yields 480x240
                    // content plus padding, both EXACTLY.
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec((int) (contentWidth * scaleRatio + 0.5) + horizontalPadding,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec((int) (contentHeight * scaleRatio + 0.5) + verticalPadding,
                                    View.MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec,heightMeasureSpec);

            } else if (matchWidth) {

                final double contentWidth = d.getIntrinsicWidth();
                if (contentWidth > 0) {
                    final double contentHeight = d.getIntrinsicHeight();
                    // Height follows from the width limit and the drawable's ratio: a 200x100
                    // drawable with maxWidth 480 gives h = 240. The caller's width spec is passed
                    // through untouched.
                    final double h = maxWidth * contentHeight / contentWidth;
                    super.onMeasure(
                            widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec((int) (h + 0.5) + verticalPadding, View.MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec,heightMeasureSpec);

            } else if (matchHeight) {

                final double contentHeight = d.getIntrinsicHeight();
                if (contentHeight > 0) {
                    final double contentWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: a 200x100 drawable with maxHeight 300 gives w =
                    // 600, and the height spec is left as given.
                    final double w = maxHeight * contentWidth / contentHeight;
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec((int) (w + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec,heightMeasureSpec);

            } else
                super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
}
