/*
 * Reads a track's tags with MediaMetadataRetriever in the background. On the main thread it hands
 * the TrackInfo to the TrackInfoListener before BaseInfoTask reports the outcome to the
 * InfoListener.
 */
package com.mivorio.dev640835.app671516;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, named by a path, a file: URI or an http(s) URL. The
 * TrackInfoListener hears them, or null when the read fails.
 */
public class FileMetadataTask extends BaseInfoTask<String, TrackInfo> {

    private final TrackInfoListener trackInfoListener;

    public FileMetadataTask(InfoListener listener, TrackInfoListener trackInfoListener) {
        super(listener);
        this.trackInfoListener = trackInfoListener;
    }

    @Override
    protected TrackInfo getInfo(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http(s) URLs go to the retriever with no extra headers, file: URIs are cut down to
            // their path, and anything else is taken as a plain path.
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } finally {
            // Released in finally, after TrackInfo's constructor has read from it, so a failed
            // read doesn't leave the retriever open.
            retriever.release();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // Runs before the base class, so the tags, or null after a failure, reach this listener
        // before onError.
        trackInfoListener.onTrackInfo(result);
        super.onPostExecute(result);
    }
}
