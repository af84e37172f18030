/*
 * Callback that names the cache record by its URI and passes its new state.
 */
package com.mivorio.dev640835.app671516;

/**
 * Told each time a cache record's state changes.
 */
public interface OnStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState newState);
}
