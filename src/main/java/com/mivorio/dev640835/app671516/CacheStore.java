/*
 * Defines the per-URI record store that the download code and screens share. Writers change one
 * field of a record at a time by URI, readers get a whole CacheItem or one field, and
 * setStatusListener registers who hears changes.
 */
package com.mivorio.dev640835.app671516;

import com.mivorio.dev640835.app671516.CacheItem.CacheState;

/**
 * The cache records of the tracks, keyed by each track's URI. Setters create a missing record;
 * getters of an unknown URI return neutral values (empty record, "", false, NONE).
 */
public interface CacheStore {
    CacheItem getItem(String fromUri);

    /**
     * The folder the downloaded files go to.
     */
    String getDirectory();

    void setStatusListener(OnStatusListener listener);

    void setProgress(String fromUri, int progress);

    void setProgress(String fromUri, int progress, CacheState newState);

    void setState(String fromUri, CacheState newState);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    void setPosition(String fromUri, int position);

    /**
     * contains tells a missing record apart from one in the neutral state, which the getters can't
     * do since both give the same values.
     */
    boolean contains(String fromUri);

    /**
     * True when the record exists and its file was downloaded.
     */
    boolean isCached(String fromUri);

    CacheState getState(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    /**
     * A new file path in the directory that no record uses yet.
     */
    String generatePath(String fromUri);
}
