/*
 * Each CacheItem is keyed by a track URI and holds a state, download progress, file path, a
 * downloaded flag and a playback position. Writers go through item, which creates a record on
 * first touch, while readers use getItem, which falls back to CacheItem.empty() and never adds
 * one. The Parcel format and the stream format both write a leading count, then the key and the
 * same five fields per record in one fixed order. Changing one writer without its matching reader
 * breaks loading.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev640835.app671516.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records in memory. It travels whole between AudioCacheService and its loader and saver,
 * as a Parcelable in their intents and as a data stream in the cache file; the status listener
 * stays behind. The methods are synchronized, since screens call them from background tasks while
 * receivers call them on the main thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // count is the first int writeToParcel writes, and each pass reads one record's key
            // and fields in exactly the order writeToParcel wrote them.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                // The key is read first and the empty record is put in before its fields are
                // filled, matching the key-first order of writeToParcel.
                map.items.put(in.readString(), item);
                // valueOf throws IllegalArgumentException for a name that no CacheState constant
                // has.
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.path = in.readString();
                // The flag travels as an int, 1 for true, and any nonzero value reads back as
                // true.
                item.cached = in.readInt() != 0;
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * HashMap is not thread-safe by itself; every access goes through this object's lock, either
     * in a synchronized method or in item called from one.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * A map rebuilt from a parcel or the file starts with a null listener, so state changes on it
     * notify nobody until setStatusListener is called.
     */
    private OnStatusListener listener;

    /**
     * The record of fromUri, made when there is none yet.
     */
    private CacheItem item(String fromUri) {
        // Callers must already hold the lock, since this unsynchronized helper can add to items.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        // A known URI returns the live record, so later setter changes show through it; an unknown
        // URI returns CacheItem.empty() and adds no entry.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The audio folder in the app's cache directory.
     */
    @Override
    public String getDirectory() {
        Context context = AppInitializer.appContext;
        return context != null ? new File(context.getCacheDir(), "audio").getAbsolutePath() : "";
    }

    @Override
    public synchronized void setStatusListener(OnStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgress(String fromUri, int progress, CacheState newState) {
        // The lock covers only the progress write; setState takes the lock again itself, which
        // keeps its listener call outside any lock.
        synchronized (this) {
            item(fromUri).progress = progress;
        }
        setState(fromUri, newState);
    }

    /**
     * The listener hears of the change outside the lock, and only when the state really changed.
     */
    @Override
    public void setState(String fromUri, CacheState newState) {
        OnStatusListener statusListener;
        // The listener reference is copied inside the lock and called after it, so the listener
        // runs without this map's lock held.
        synchronized (this) {
            CacheItem item = item(fromUri);
            // Repeating the same state notifies no one; item has still added a record for an
            // unknown URI even on this early return.
            if (item.state == newState) {
                return;
            }
            item.state = newState;
            statusListener = listener;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, newState);
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).cached = downloaded;
    }

    @Override
    public synchronized void setPosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        // True for a record made by any setter, even one that only set progress, unlike isCached,
        // which also needs the downloaded flag.
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheState getState(String fromUri) {
        // The nested getItem call takes the same lock again, which Java allows; an unknown URI
        // gives the empty record's value.
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * Where DownloadHelper writes a download of fromUri until it is complete.
     */
    @Override
    public synchronized String getTempPath(String fromUri) {
        String path = getPath(fromUri);
        // For example, the path /c/audio/ab.mp3 gives /c/audio/ab.mp3.tmp, and a record with an
        // empty path gives "" rather than a bare .tmp.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A random name with the extension of the URI's file, so players can tell the file's type.
     */
    @Override
    public String generatePath(String fromUri) {
        // The extension comes from the URL's last segment: a URI ending in song.mp3 gives mp3, so
        // the name is a random UUID plus .mp3, and a URI with no extension gives a bare UUID. The
        // method reads no map state, so it needs no lock.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        String name = UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads back this layout field for field.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeInt(item.position);
        }
    }

    /**
     * Writes the records to a cache file, in the order read reads them back.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF throws NullPointerException for a null string and UTFDataFormatException above
        // 65535 encoded bytes, so every key, state name and path must be non-null and within that
        // size.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeInt(item.position);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Each record goes through item, so a key already in the map has its fields
            // overwritten and other records are kept; AudioCacheLoader calls read on a new map, so
            // the result matches the file.
            CacheItem item = item(in.readUTF());
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.position = in.readInt();
        }
    }
}
