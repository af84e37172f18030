/*
 * Holds one track's mutable cache record as public fields that a CacheStore reads and writes in
 * place.
 */
package com.mivorio.dev640835.app671516;

/**
 * The cache record of one track, keyed by the track's URI in a CacheStore. state travels by name
 * in broadcasts and in the saved cache file.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * Records carry these constants by name, so renaming one changes what is sent and saved.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    /**
     * The file the track is downloaded to, or "" before a download was started.
     */
    public String path = "";
    /**
     * Set once the file at path holds the whole track.
     */
    public boolean cached;
    /**
     * The saved playback position in milliseconds.
     */
    public int position;

    /**
     * A neutral record: state NONE, no file, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
