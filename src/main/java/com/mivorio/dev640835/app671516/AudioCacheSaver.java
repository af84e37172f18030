/*
 * Runs on the IntentService worker thread. It takes the map parcelled into the intent, writes it
 * through AtomicFile's startWrite and finishWrite, and broadcasts the outcome with the filename
 * echoed back. The bytes follow AudioCacheMap.write, which AudioCacheLoader reads back with
 * AudioCacheMap.read.
 */
package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the cache file named by FILENAME in the app's files
 * and broadcasts SAVED, or ERROR when it can't be written. The file is replaced whole, so a failed
 * write leaves the last saved records.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app671516.extra.FILENAME",
                               EXTRA_AUDIO_CACHE = "com.mivorio.dev640835.app671516.extra.AUDIO_CACHE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev640835.app671516.AudioCacheSaver.broadcast.SAVED",
                               BROADCAST_ERROR = "com.mivorio.dev640835.app671516.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        AtomicFile file = new AtomicFile(getFileStreamPath(filename));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            // Buffering is only an optimization here; the buffered bytes reach the file only when
            // flush runs below.
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            map.write(data);
            // The flush must come before finishWrite, which closes the underlying
            // FileOutputStream; otherwise the bytes still in the buffer would be lost.
            data.flush();
            // finishWrite makes the new file the saved one only once every byte has been written.
            file.finishWrite(out);
            result.setAction(BROADCAST_SAVED);
        } catch (IOException ex) {
            ex.printStackTrace();
            // failWrite discards the partly written new file, so the previous save stays. out is
            // still null when startWrite itself threw.
            file.failWrite(out);
            result.setAction(BROADCAST_ERROR);
        }
        // Each intent sends exactly one broadcast, either SAVED or ERROR.
        sendBroadcast(result);
    }
}
