/*
 * Holds one process-wide application context, set by init, for code that later runs without a
 * Context of its own.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one.
 */
public final class AppInitializer {
    /**
     * Null until init runs; while it is null, AudioCacheMap.getDirectory returns "".
     */
    static Context appContext;

    private AppInitializer() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
