/*
 * A Parcelable value for one playlist track. Its identity is the uri together with the type, and
 * the other strings are descriptive tags. The type decides how AudioService opens the track,
 * whether the cache may download it, and whether it counts as remote. A parcel carries the seven
 * strings followed by the type's name.
 */
package com.mivorio.dev640835.app671516;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset name (relative to the playlist's folder), a file path,
 * or the URL of a remote file or a live stream; it is also the track's key in the cache.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, named in the playlist's track type array by the lower-case constant name.
     */
    public enum TrackType {
        /**
         * fromName matches these names case-insensitively, so "remote" and "REMOTE" both give
         * REMOTE.
         */
        ASSET, FILE, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type an array entry names; an unknown or missing name is a plain file.
         */
        public static TrackType fromName(String name) {
            // equalsIgnoreCase returns false for a null argument, so a null name falls through to
            // FILE.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    /**
     * The artist, album, year and genre fields stay null until they are set afterwards.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The "no item" sentinel; it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file can be downloaded into the cache; a live stream can't.
     */
    public boolean isCacheable() {
        // STREAM is left out here but included in isRemote: a live stream plays from the network
        // and is never downloaded.
        return type == TrackType.REMOTE;
    }

    /**
     * Remote files and streams have their URI appended to the shared "listening to" text.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Here a == b is true only when both are null.
            return a == b;
        }
        return a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Titles and tags play no part: the same uri and type make the same track, and a null uri
        // matches nothing, not even an item with a null uri.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings fill uri, title
            // and description in that order; the FILE type is overwritten below once the last
            // string is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            // valueOf needs the exact constant name, which is what name() wrote.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
