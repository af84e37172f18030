/*
 * Runs on the IntentService worker thread, one intent at a time, so copying and media store calls
 * stay off the main thread. onHandleIntent reads the track, its asset folder and the sound type
 * from the extras. saveSound picks the target folder and the media store flag from the type and
 * opens the matching input stream. It then writes the copy through the media store on Android 10
 * and later, or as a plain file that it registers afterwards. The outcome reaches callers only
 * through the broadcast.
 */
package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * IntentService that sets a track as the default ringtone, notification or alarm sound. It copies
 * the track's audio to the shared folder of that sound type, registers the copy with the media
 * store and makes it the default, then broadcasts RINGTONE_SET, or ERROR when any step fails. The
 * activities check external storage, both permissions and the track type before starting it.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so every path that doesn't reach the end broadcasts failure, a null
        // intent or a missing track included.
        String result = "com.mivorio.dev640835.app671516.SetRingtoneService.ERROR";
        if (intent != null) {
            AudioItem track = intent.getParcelableExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER");
            // -1 when the extra is absent; saveSound rejects it, so the result stays ERROR.
            int type = intent.getIntExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", -1);
            if (track != null) {
                try {
                    Uri sound = saveSound(track, folder, type);
                    // A null entry means the media store made none; no default is set, and ERROR
                    // goes out.
                    if (sound != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                        result = "com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET";
                    }
                } catch (Exception ex) {
                    // A missing track, a failed copy, or a media store or settings refusal
                    ex.printStackTrace();
                }
            }
        }
        // Sent on every call, success or failure. Every category on an intent must appear in a
        // receiver's filter, so receivers need CATEGORY_DEFAULT in theirs.
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(resultIntent);
    }

    /**
     * Copies the track into the shared folder of the sound type and returns its media store
     * entry, or null when the media store made none. Asset names are relative to the playlist
     * folder when one is set, as in the activities; a remote file is read from its address, any
     * other track from its file path.
     */
    private Uri saveSound(AudioItem track, String folder, int type) throws IOException {
        String directory;
        String typeColumn;
        // The type picks both the public folder and the media store flag that marks the copy as
        // that kind of sound. Any other type throws before a stream is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        InputStream in;
        // Assets are checked first. Example: uri "bell.ogg" with folder "tones" opens the asset
        // "tones/bell.ogg"; with a null or empty folder it opens "bell.ogg".
        if (track.isAsset()) {
            String name = track.uri;
            if (folder != null && !"".equals(folder)) {
                name = folder + '/' + name;
            }
            in = getAssets().open(name);
        } else if (track.isCacheable()) {
            in = new URL(track.uri).openStream();
        } else {
            in = new FileInputStream(track.uri);
        }

        // The display name is the last path segment of uri for assets, addresses and files alike.
        // Example: "tones/Bell.MP3" gives "Bell.MP3" and the extension "mp3". With no dot,
        // lastIndexOf returns -1 and the whole name is taken.
        String fileName = new File(track.uri).getName();
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, track.title);
        // getMimeTypeFromExtension returns null for an extension it doesn't know, and the column
        // is then put as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(typeColumn, true);
        ContentResolver resolver = getContentResolver();
        Uri sound;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder that the relative path names.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The entry is created first and then filled through its own output stream.
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound != null) {
                    copy(in, resolver.openOutputStream(sound));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; it also returns false when the folder already
                // exists.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // A file of the same name in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                // The media store keeps one entry a path, so an earlier copy's entry goes first.
                String path = file.getAbsolutePath();
                Uri media = MediaStore.Audio.Media.getContentUriForPath(path);
                resolver.delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                values.put(MediaStore.MediaColumns.DATA, path);
                sound = resolver.insert(media, values);
            }
        } finally {
            in.close();
        }
        return sound;
    }

    /**
     * Closes out in finally, even when a read or write fails; closing in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
