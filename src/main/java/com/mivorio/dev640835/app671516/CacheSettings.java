/*
 * Answers the cache and network questions through static methods. The two feature switches are
 * fixed to true, and network availability is asked of the platform's ConnectivityManager through
 * the context AppInitializer holds.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The cache rules the screens and AudioCacheService follow. No setting turns caching or
 * auto-download off, so both are on.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Downloaded copies are kept; when off, the screens clear every record's cached flag.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Queued records are downloaded when a screen lines up its records.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * True when a network is connected, or when there is no application context to ask with.
     */
    public static boolean isNetworkAvailable() {
        Context context = AppInitializer.appContext;
        // Before AppInitializer has set its context there is nothing to ask, so callers go ahead
        // as if online.
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
