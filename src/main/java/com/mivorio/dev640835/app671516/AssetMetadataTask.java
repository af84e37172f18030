package com.mivorio.dev640835.app671516;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file bundled in the app's assets; the descriptor is closed after.
 */
public class AssetMetadataTask extends BaseInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetMetadataTask(InfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo getInfo(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }
}
