/*
 * Turns an AssetFileDescriptor into a TrackInfo in getInfo, the step BaseInfoTask asks subclasses
 * for. onPostExecute hands that result to the TrackInfoListener first, then to BaseInfoTask's own
 * handling for the InfoListener.
 */
package com.mivorio.dev640835.app671516;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file bundled in the app's assets; the descriptor is closed after.
 * The TrackInfoListener hears them, or null when the read fails.
 */
public class AssetMetadataTask extends BaseInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener trackInfoListener;

    public AssetMetadataTask(InfoListener listener, TrackInfoListener trackInfoListener) {
        super(listener);
        this.trackInfoListener = trackInfoListener;
    }

    @Override
    protected TrackInfo getInfo(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's own bytes, since an asset descriptor can
            // point into the packed application file rather than at a file of its own.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        trackInfoListener.onTrackInfo(result);
        super.onPostExecute(result);
    }
}
