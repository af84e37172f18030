/*
 * Looks up a fallback display name by theme index in a string-array resource, using the app name
 * for indexes outside it.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;

/**
 * The names the "listening to" text falls back on when no track can be described, one per color
 * theme of the app, from R.array.now_playing_names.
 */
public final class NowPlayingNames {

    private NowPlayingNames() {
    }

    /**
     * The app's own color theme: the first of the names.
     */
    public static int getColorTheme(Context context) {
        // Always 0, so getName gives the array's first entry, or the app name if the array is
        // empty.
        return 0;
    }

    /**
     * The name for a color theme; -1, or a theme without a name, gives the app's name.
     */
    public static String getName(Context context, int colorTheme) {
        String[] names = context.getResources().getStringArray(R.array.now_playing_names);
        if (colorTheme >= 0 && colorTheme < names.length) {
            return names[colorTheme];
        }
        return context.getString(R.string.app_name);
    }
}
