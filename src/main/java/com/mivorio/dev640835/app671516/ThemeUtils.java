/*
 * Static helpers that look up attributes in a context's theme. Results follow the theme of the
 * context passed in, so a wrapper from getThemedContext yields that theme's values.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors from the app's themes, for the screens that tint their controls like the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute names, such as the toolbar's style; 0 when the theme sets none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final resource. The call
        // returns false when the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the context's theme.
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The secondary text color of the context's theme; without one, the active color at half
     * strength.
     */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        // Keeps the RGB of activeColor and sets its alpha to 0x80. Example: 0xFF2196F3 becomes
        // 0x802196F3.
        return resolveColor(context, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    /**
     * The color a color attribute of the context's theme names; 0 when the theme sets none.
     */
    public static int resolveColor(Context context, int colorAttr) {
        return resolveColor(context, colorAttr, 0);
    }

    private static int resolveColor(Context context, int colorAttr, int defaultColor) {
        // Reads the context's current theme. recycle() in finally returns the array even if
        // getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[] {colorAttr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
