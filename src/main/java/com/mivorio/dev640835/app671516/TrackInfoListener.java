/*
 * A single callback that receives the tags read for one file, or null when reading failed.
 */
package com.mivorio.dev640835.app671516;

/**
 * Hears a file's tags; trackInfo is null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
