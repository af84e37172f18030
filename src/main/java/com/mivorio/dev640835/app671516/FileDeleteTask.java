/*
 * Runs File.delete on a background thread for the first path given to execute, then hands its
 * boolean result to OnDeleteListener on the main thread.
 */
package com.mivorio.dev640835.app671516;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the listener on the main thread
 * whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface OnDeleteListener {
        void onDelete(boolean deleted);
    }

    private final OnDeleteListener listener;

    public FileDeleteTask(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // delete returns false both for a missing file and for one it could not remove, so the
        // listener can't tell the two apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDelete(deleted);
    }
}
