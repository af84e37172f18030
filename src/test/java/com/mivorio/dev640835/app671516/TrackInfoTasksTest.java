/*
 * Checks how the metadata tasks report their outcome to the listeners passed to them. Every
 * callback is appended to a list (heard for the info listener, errors for the expansion listener,
 * tags for the track-info one). delivered() idles the main looper until the list under test has an
 * entry, so that callbacks posted to the main thread can run. The status-page test runs against
 * LocalServer on a free port with a temporary data folder, and the file tests feed tags and
 * exceptions through Robolectric's metadata retriever shadow.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final List<Object> heard = new ArrayList<>();

    private final BaseInfoTask.InfoListener listener = new BaseInfoTask.InfoListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onExecuteComplete(ExpansionResult result) {
            heard.add(result);
        }

        @Override
        public void onError(Exception error) {
            heard.add(error);
        }

        @Override
        public void onCancelled() {
            heard.add("cancelled");
        }
    };

    private final List<Object> errors = new ArrayList<>();

    private final MetadataFetchTask.ExpansionListener expansionListener = new MetadataFetchTask.ExpansionListener() {
        @Override
        public void onExpanded(ExpansionResult result) {
            errors.add(result);
        }

        @Override
        public void onError(String html, int errorCode) {
            errors.add(errorCode + " " + html);
        }
    };

    private final List<TrackInfo> tags = new ArrayList<>();

    /** Runs the main looper until the task has told a listener what this list keeps, and returns it. */
    private static Object delivered(List<?> heard) throws InterruptedException {
        // Polls at most 500 times at 20 ms, about ten seconds; each pass idles the main looper so
        // callbacks queued there run.
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one entry is required, so a task that reports twice before this check fails the
        // test.
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port, and the socket is closed again before the
        // caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void aPageThatIsNotAStatusLineOrNoServerIsAnErrorWithItsCode() throws Exception {
        File data = Files.createTempDirectory("status").toFile();
        int port = freePort();
        LocalServer server = new LocalServer(port, data);
        server.start();
        try {
            for (String page : new String[] {"<html><body>3,1,ten,100,5,128,Song</body></html>", "3,1,10,100,5,128,Song"}) {
                // The server answers /7.html from this file, and the expected errors contain its
                // text, so the task must fetch the status page from the stream's host.
                Files.write(new File(data, "7.html").toPath(), page.getBytes());
                // Only heard is cleared; errors keeps growing, so the final assertion sees every
                // pass in order.
                heard.clear();
                new MetadataFetchTask(listener, expansionListener).execute("http://localhost:" + port + "/stream");
                assertTrue(delivered(heard) instanceof IOException);
            }
        } finally {
            server.stop();
        }

        heard.clear();
        // A port found free with no server behind it, so the connection is refused.
        new MetadataFetchTask(listener, expansionListener).execute("http://localhost:" + freePort() + "/stream");
        assertTrue(delivered(heard) instanceof IOException);
        // The codes are as the assertions require them: the HTML-wrapped page gives -3, the bare
        // line -1, and no server -2 with a null page.
        assertEquals(Arrays.asList("-3 <html><body>3,1,ten,100,5,128,Song</body></html>",
                "-1 3,1,10,100,5,128,Song", "-2 null"), errors);
    }

    @Test
    public void aFilesTagsGoToTheTrackInfoListener() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new FileMetadataTask(listener, tags::add).execute("file://" + file.getPath());
        TrackInfo info = (TrackInfo) delivered(tags);
        assertEquals("An Artist", info.artist);
        assertNull(info.album);
        assertEquals("1999", info.year);
        // A successful read reports through the tag listener alone, so nothing reaches the info
        // listener.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void anUnreadableFileIsAnErrorAndNoTags() throws Exception {
        IllegalArgumentException unreadable = new IllegalArgumentException("unreadable");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"), unreadable);
        new FileMetadataTask(listener, tags::add).execute("/no/such.mp3");
        // The very exception thrown by the retriever reaches onError.
        assertSame(unreadable, delivered(heard));
        // The tag listener still gets one call, with null.
        assertNull(delivered(tags));
    }
}
