/*
 * An IntentService worker that handles each intent on its background thread. It reads one cache
 * file into a fresh AudioCacheMap and answers with a broadcast whose FILENAME extra echoes the
 * request, so receivers can tell which file it was. Reading goes through AtomicFile, the same
 * wrapper AudioCacheSaver writes with.
 */
package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files and broadcasts the records as an
 * AudioCacheMap (LOADED), or ERROR when the file can't be read. A file not saved yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService implements CacheLoader {

    /**
     * These extra names have the same values as AudioCacheSaver's, so a receiver reads FILENAME
     * from either service's broadcast with one key.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app671516.extra.FILENAME",
                               EXTRA_AUDIO_CACHE = "com.mivorio.dev640835.app671516.extra.AUDIO_CACHE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev640835.app671516.AudioCacheLoader.broadcast.LOADED",
                               BROADCAST_ERROR = "com.mivorio.dev640835.app671516.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        // Every category an intent carries must be listed in a receiver's filter for it to match,
        // so receivers of these broadcasts must declare the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        AudioCacheMap map = new AudioCacheMap();
        // The FileNotFoundException catch must stay ahead of IOException, its superclass;
        // otherwise a missing file would report ERROR instead of an empty LOADED map.
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new AtomicFile(getFileStreamPath(filename)).openRead()));
            try {
                // If read throws partway, the records it added are dropped along with the map,
                // since an ERROR broadcast carries no map.
                map.read(in);
            } finally {
                // The inner finally closes the stream even when read throws, before the outer
                // catches sort the exception.
                in.close();
            }
        } catch (FileNotFoundException ex) {
            // Nothing saved yet: the map stays empty.
        } catch (IOException ex) {
            ex.printStackTrace();
            result.setAction(BROADCAST_ERROR);
            sendBroadcast(result);
            return;
        }
        result.setAction(BROADCAST_LOADED);
        // The map travels in the intent as a Parcelable, laid out by AudioCacheMap.writeToParcel.
        result.putExtra(EXTRA_AUDIO_CACHE, map);
        sendBroadcast(result);
    }
}
