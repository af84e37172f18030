package com.mivorio.dev640835.app671516;

/**
 * Hears a file's tags; trackInfo is null when there are none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
