/*
 * Records the canvas's maximum bitmap width and height in TextureLimits the first time the layout
 * draws. Drawing is turned on in each constructor so onDraw runs, and turned off after that first
 * pass. Values are only taken from a hardware-accelerated canvas on ICE_CREAM_SANDWICH and later;
 * otherwise the limits are left as they were.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        setWillNotDraw(true);
    }
}
