/*
 * Fetches and parses a stream server's status page in the background. getInfo derives the page URL
 * and reads a bounded body, and parse turns it into an ExpansionResult. page and errorCode stay in
 * fields, so when getInfo fails and BaseInfoTask yields null, onPostExecute can pass them to the
 * ExpansionListener before the InfoListener hears the error.
 */
package com.mivorio.dev640835.app671516;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Gets a live stream's status from its server's status page: /7.html on the stream URI's scheme,
 * host and port, whose body is one line "current,status,peak,max,unique,bitrate,song title".
 * A page that doesn't read that way is an error: the expansion listener hears its code first, -1
 * for a page without a body, -2 when no page came back, -3 for a body that isn't such a line.
 */
public class MetadataFetchTask extends BaseInfoTask<String, ExpansionResult> {

    /**
     * Hears how a stream's status fetch went. The task tells it only what went wrong: the page
     * that came back (null when none did) and the error code; the result goes to the InfoListener.
     */
    public interface ExpansionListener {
        void onExpanded(ExpansionResult result);

        void onError(String html, int errorCode);
    }

    // The page is one short line; a server that sends more is not sending a status page.
    private static final int MAX_PAGE_LENGTH = 8192;

    private final ExpansionListener expansionListener;
    private String page;
    /**
     * Only parse changes it, so a failure before parsing (connecting, a non-200 status, reading)
     * keeps -2.
     */
    private int errorCode = -2;

    public MetadataFetchTask(InfoListener listener, ExpansionListener expansionListener) {
        super(listener);
        this.expansionListener = expansionListener;
    }

    @Override
    protected ExpansionResult getInfo(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // Keeps the stream's port; a URI without one gives -1, which makes the URL use the
        // scheme's default port. The stream's own path and query are dropped.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection conn = (HttpURLConnection) statusPage.openConnection();
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // Such servers send their audio instead of the page to a client that is not a browser.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + statusPage);
            }
            page = readPage(conn.getInputStream());
            return parse(page);
        } finally {
            conn.disconnect();
        }
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The limit is checked before each read, so the page can pass MAX_PAGE_LENGTH by up to one
        // buffer. For example, at 8190 bytes one more 1024-byte read is still let in.
        while (page.size() < MAX_PAGE_LENGTH && (count = in.read(buffer)) != -1) {
            page.write(buffer, 0, count);
        }
        return page.toString("UTF-8");
    }

    /**
     * "<html><body>3,1,10,100,5,128,Song, Live</body></html>" gives 3 listeners, online, peak 10,
     * max 100, 5 unique, 128 kbps and the song "Song, Live": the title keeps its own commas.
     */
    private ExpansionResult parse(String html) throws IOException {
        String lowerCase = html.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        int end = lowerCase.indexOf("</body>", start + 1);
        // 6 skips "<body>". Splitting with limit 7 stops after the sixth comma, so the seventh
        // field keeps every later comma.
        String[] fields = start >= 0 && end >= 0 ? html.substring(start + 6, end).split(",", 7) : new String[0];
        // A found body always yields at least one field (even "" splits to one), so -3 means both
        // tags were present and -1 means they weren't.
        errorCode = fields.length > 0 ? -3 : -1;
        if (fields.length == 7) {
            try {
                int[] numbers = new int[6];
                for (int i = 0; i < 6; i++) {
                    numbers[i] = Integer.parseInt(fields[i].trim());
                }
                return new ExpansionResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                        numbers[5], Html.fromHtml(fields[6]).toString());
            } catch (NumberFormatException e) {
                // Falls through to the error below.
            }
        }
        throw new IOException("The stream's status page could not be read");
    }

    @Override
    protected void onPostExecute(ExpansionResult result) {
        // getInfo never returns null, so a null here comes only from a thrown exception, and the
        // InfoListener's onError follows.
        if (result == null) {
            expansionListener.onError(page, errorCode);
        }
        super.onPostExecute(result);
    }
}
