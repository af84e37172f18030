/*
 * Runs queued download requests on the IntentService worker thread and reports each one through
 * broadcasts. onHandleIntent reads the extras, calls downloadFile, then sends DOWNLOADED or
 * CANCELLED; downloadFile itself sends DOWNLOADING and, when an IOException is caught, ERROR.
 * onStartCommand sees cancel intents on the main thread before they are queued, so it can set the
 * shared cancelled flag and the current ProgressReporter's flag while a download is still running.
 * ProgressReporter turns each progress callback into a PROGRESS broadcast carrying the accumulated
 * total and hands the cancel flag back to its caller.
 */
package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Constants
    public static final String ACTION_CANCEL  = "com.mivorio.dev640835.app671516.FileDownloader.action.CANCEL",
                               EXTRA_FROM_URI = "com.mivorio.dev640835.app671516.extra.FROM_URI",
                               EXTRA_TO_PATH = "com.mivorio.dev640835.app671516.extra.TO_PATH",
                               EXTRA_ACCEPT_HEADER = "com.mivorio.dev640835.app671516.extra.ACCEPT_HEADER",
                               EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev640835.app671516.extra.UNACCEPTABLE_MIME_TYPES",
                               EXTRA_OVERWRITE = "com.mivorio.dev640835.app671516.extra.OVERWRITE",
                               EXTRA_PROGRESS_BYTES = "com.mivorio.dev640835.app671516.extra.PROGRESS_BYTES",
                               EXTRA_TOTAL_BYTES = "com.mivorio.dev640835.app671516.extra.TOTAL_BYTES",
                               EXTRA_AUTOPLAY = "com.mivorio.dev640835.app671516.extra.AUTOPLAY",
                               EXTRA_ERROR_MESSAGE = "com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev640835.app671516.FileDownloader.broadcast.DOWNLOADING",
                               BROADCAST_DOWNLOADED =  "com.mivorio.dev640835.app671516.FileDownloader.broadcast.DOWNLOADED",
                               BROADCAST_PROGRESS = "com.mivorio.dev640835.app671516.FileDownloader.broadcast.PROGRESS",
                               BROADCAST_CANCELLED = "com.mivorio.dev640835.app671516.FileDownloader.broadcast.CANCELLED",
                               BROADCAST_ERROR = "com.mivorio.dev640835.app671516.FileDownloader.broadcast.ERROR";

    // Members
    ProgressReporter reporter;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Set by the worker for the request being handled so that onStartCommand can match a cancel
     * request against it.
     */
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from a URI to a given path.
     * @param fromUri URI to download from
     * @param toPath File to save to
     * @param acceptHeader Accept HTTP header to use.
     * @param unacceptableMimeTypes MIME types which will cause downloadFile to raise a FileNotFoundException.
     * @param overwrite Overwrite existing files.
     * @return destination file, or null on error
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        // Handle copying to a directory. We take the filename from the URI.
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {

            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // Nothing copied if file exists and no overwrite.
        if (overwrite == false && toFile.exists() == true) {
            // An existing file counts as a success: no DOWNLOADING broadcast is sent here, but
            // onHandleIntent still broadcasts DOWNLOADED for it.
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try
        {
            // Lock Wifi to prevent switching off.
            if (wifiLock != null)
            {
                // With reference counting off, the single release in the finally block frees the
                // lock however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // Not fatal; the download goes on without the lock.
                    ex.printStackTrace();
                }
            }

            String toPathStr = toFile.getAbsolutePath();

            // broadcast download
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathStr);
            sendBroadcast(intent);

            // create reporter
            reporter = new ProgressReporter(fromUri);

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection conn = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (conn != null) {

                // See if we need to check for unacceptable content type.
                boolean acceptable = (unacceptableMimeTypes == null || DownloadHelper.isUnacceptableContentType(conn, unacceptableMimeTypes) == false);
                if (acceptable) {
                    DownloadHelper.downloadToFile(conn, toFile, reporter);
                }
                else {
                    // FileNotFoundException is an IOException, so this lands in the catch below,
                    // broadcasts ERROR and yields null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage());
            // Returning null tells onHandleIntent that no DOWNLOADED broadcast should follow,
            // since ERROR has already been sent.
            return null;
        }
        finally
        {
            // Ensure the wifi lock is released.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }
        return toFile;
    }

    private void broadcastCancelled(String uri)
    {
        Intent intent_out = new Intent();
        intent_out.setAction(BROADCAST_CANCELLED);
        intent_out.putExtra(EXTRA_FROM_URI, uri);
        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent_out);
    }

    private void broadcastError(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        // Cancel download when service is destroyed.
        cancelled = true;
        // Also flags the running reporter so its next onProgress call returns true to the download
        // loop.
        if (reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Cancel requests are handled in onStartCommand; they download nothing.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By the time a cancel intent reaches the worker, onStartCommand has already acted on
            // it.
            return;
        }

        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) { // Invalid parameters.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // broadcast result
        if (cancelled) {
            broadcastCancelled(fromUri);
        }
        else if (toFile != null) {
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            String toPathStr = toFile.getAbsolutePath();
            Intent intent_out = new Intent();
            intent_out.setAction(BROADCAST_DOWNLOADED);
            intent_out.addCategory(Intent.CATEGORY_DEFAULT);
            intent_out.putExtra(EXTRA_FROM_URI, fromUri);
            intent_out.putExtra(EXTRA_TO_PATH, toPathStr);
            intent_out.putExtra(EXTRA_AUTOPLAY, autoPlay);
            sendBroadcast(intent_out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Process cancel requests.

        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_CANCEL)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // && binds tighter than ||, so a cancel without a URI stops whatever is running, while
            // one with a URI must be non-empty and equal the current fromUri; for example "a"
            // while downloading "b" is ignored.
            if (uri == null || uri.length() > 0 && uri.equals(fromUri)) {
                cancelled = true;
                if (reporter != null) reporter.cancelled = true;
                broadcastCancelled(fromUri);
                stopSelf();
            }
        }

        // Passing the intent on queues it for onHandleIntent, which returns at once for cancel
        // actions.
        return super.onStartCommand(intent, flags, startId);
    }

    // *** ProgressReporter class ***

    private final class ProgressReporter implements DownloadHelper.ProgressCallback {

        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            // Once cancelled, no further PROGRESS broadcasts go out.
            if (cancelled == false) {

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(intent);
            }

            // The returned flag lets the caller stop the transfer after a cancel.
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long bytes) {
            // Summed rather than assigned, so totalBytes is the running sum of every amount
            // reported; it starts at zero.
            totalBytes += bytes;
        }
    }
}
