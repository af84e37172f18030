/*
 * Immutable value: every field is final and set once by the constructor, which MetadataFetchTask
 * calls with the six parsed numbers and the decoded title.
 */
package com.mivorio.dev640835.app671516;

/**
 * A live stream's status as its server's status page gives it: the listener counts, whether a
 * source is streaming, the bitrate and the song now playing. empty() is the one "no status"
 * result, and callers compare against it by identity.
 */
public class ExpansionResult {

    /**
     * Built once, so every empty() call returns this same object. A real status whose numbers are
     * all zero is still a different object and won't compare as empty.
     */
    private static final ExpansionResult EMPTY = new ExpansionResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source streams to the server, 0 when the stream is down. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    public ExpansionResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ExpansionResult empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
