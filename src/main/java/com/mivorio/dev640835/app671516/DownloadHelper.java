/*
 * Static helpers meant to be used in order on one connection. openConnection sends the GET, and
 * isUnacceptableContentType lets the caller refuse the response by its media type. downloadToFile
 * then streams the body into a temporary file beside the target and reports size and progress to a
 * ProgressCallback, which can stop it. downloadToFile disconnects the connection in every case, so
 * the connection can't be used again afterward.
 */
package com.mivorio.dev640835.app671516;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download steps for FileDownloader: open the connection, check its content type, copy the
 * body to a file.
 */
public final class DownloadHelper {

    /**
     * Told of a download's size and progress.
     */
    public interface ProgressCallback {
        /**
         * Called after each block is written, with the bytes written so far. Returning true
         * cancels the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Called once with the body's length when the server gives it.
         */
        void addTotalBytes(long bytes);
    }

    private DownloadHelper() {
    }

    /**
     * Opens and connects a GET request. acceptHeader and userAgent are sent when they aren't null.
     * A failed connection throws; the connection returned is open.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        // connect only opens the connection; the response status is not checked here.
        conn.connect();
        return conn;
    }

    /**
     * True when the response's content type, without its parameters, is one of types; a type may
     * end in "/*" to stand for all its subtypes.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        // Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg".
        contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : types) {
            type = type.toLowerCase(Locale.US);
            if (type.equals(contentType)
                    || type.endsWith("/*") && contentType.startsWith(type.substring(0, type.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to toFile. The body goes to toFile's ".tmp" file first, which
     * becomes toFile only when the whole body is there; on a cancel or an error it is deleted and
     * toFile is left as it was. An error response (4xx, 5xx) throws.
     */
    public static void downloadToFile(HttpURLConnection conn, File toFile, ProgressCallback callback)
            throws IOException {
        File tempFile = new File(toFile.getPath() + ".tmp");
        boolean complete = false;
        try {
            // getContentLength gives -1 when the length is unknown or doesn't fit an int. Only a
            // positive length is passed on, so the callback may never hear a total.
            long length = conn.getContentLength();
            if (length > 0) {
                callback.addTotalBytes(length);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                int count;
                // cancelled is checked before each read, so a cancel stops the copy right after
                // the block just written. progress is the running total: after two full 8192-byte
                // reads it is 16384.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    cancelled = callback.onProgress(progress);
                }
            } finally {
                // Closing in finally releases both streams even when a read, a write or the
                // callback throws.
                out.close();
                in.close();
            }
            if (!cancelled) {
                // A false renameTo throws before complete is set, so the finally below still
                // deletes the temp file.
                if (!tempFile.renameTo(toFile)) {
                    throw new IOException("Unable to rename " + tempFile + " to " + toFile);
                }
                complete = true;
            }
        } finally {
            if (!complete) {
                tempFile.delete();
            }
            conn.disconnect();
        }
    }
}
