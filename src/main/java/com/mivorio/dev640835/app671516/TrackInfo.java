/*
 * Holds the artist, album, year and genre tags of one audio file. They are read once, in the
 * constructor, from a MediaMetadataRetriever whose data source the caller has already set, and
 * they never change afterwards.
 */
package com.mivorio.dev640835.app671516;

import android.media.MediaMetadataRetriever;

/**
 * An audio file's tags; a missing tag is null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /**
     * Reads the tags of the retriever's data source.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file lacks, which is how a missing tag ends
        // up null here.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
