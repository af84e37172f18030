/*
 * ImageView that tints its image with a color state list through a color filter. The list is read
 * from the tint attribute, either as a resource resolved through AppCompatResources or as an
 * inline color. The color that matches the current drawable state is applied, and for stateful
 * lists it is applied again whenever that state changes. setTintList replaces the list and mode in
 * code.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * Default blend mode, used unless setTintList supplies another.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no state in the list matches, the transparent fallback is used as the filter
            // color.
            int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {

                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                try {
                    int tintListId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                    // A resource id goes through AppCompatResources so color selector resources
                    // can be loaded. Otherwise the attribute is read as an inline color, which may
                    // give null and leave the image untinted.
                    if (tintListId != 0) {
                        tintList = AppCompatResources.getColorStateList(context, tintListId);
                    } else {
                        tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                    }
                } finally {
                    // Recycled in finally, so the array is released even when the lookup throws.
                    a.recycle();
                }
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // a missing tint resource leaves the image untinted
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        // A null list clears any filter that was set before, instead of tinting.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Stateless lists give the same color in every state, so only stateful ones are applied
        // again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
