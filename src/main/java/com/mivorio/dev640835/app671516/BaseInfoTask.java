/*
 * Runs a subclass's getInfo on a background thread and turns the outcome into InfoListener calls
 * on the main thread. onPreExecute comes first. Then onError follows if getInfo threw,
 * onExecuteComplete follows for an ExpansionResult, or onCancelled replaces both if the task was
 * cancelled. The exception is held in a field between the background step and onPostExecute, which
 * lets subclasses read a null result as failure.
 */
package com.mivorio.dev640835.app671516;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: gets one track's info in the background and tells the listener
 * on the main thread. A task that fails tells onError; a cancelled task tells only onCancelled.
 */
public abstract class BaseInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface InfoListener {
        void onPreExecute();

        void onExecuteComplete(ExpansionResult result);

        void onError(Exception error);

        void onCancelled();
    }

    private final InfoListener listener;
    private Exception error;

    protected BaseInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    /**
     * Gets the info of the track that source names; runs in the background.
     */
    protected abstract Result getInfo(Params source) throws Exception;

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected Result doInBackground(Params... sources) {
        try {
            // Only the first source is used. Executing with no arguments throws
            // ArrayIndexOutOfBoundsException, which the catch below records as the error.
            return getInfo(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (error != null) {
            listener.onError(error);
        } else if (result instanceof ExpansionResult) {
            // A file's tags are no stream status: the file tasks hand them to their
            // TrackInfoListener.
            listener.onExecuteComplete((ExpansionResult) result);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        listener.onCancelled();
    }
}
