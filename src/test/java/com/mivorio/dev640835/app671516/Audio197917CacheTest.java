/*
 * Drives the cache jobs end to end. Each test opens Audio197917 through AudioScreens, chooses a
 * context-menu entry on a row, then lets AudioScreens run the started services. It then checks the
 * STATUS_CHANGE broadcasts, the files in the cache directory and the entries the menu offers next.
 * Remote content comes either from LocalServer serving stubs/localserver/data on port 8000, or
 * from a raw socket that trickles bytes. tearDown closes whichever was started so the port is free
 * for the next test.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache jobs of Audio197917, from the context menu of its rows, opened from the home screen.
 * The test hands the intents the screen and its services start to those services, as the system
 * would; the remote track comes from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197917CacheTest {
    /**
     * Prefix of the app's broadcast actions and extra keys, as matched in states and sent.
     */
    private static final String P = "com.mivorio.dev640835.app671516.";
    private static final String REMOTE = AudioScreens.REMOTE;
    /**
     * The row whose downloads are reported under the REMOTE uri.
     */
    private static final int ROW = 2;

    private AudioScreens screens;
    private Application app;
    private LocalServer server;
    private ServerSocket socket;

    @Before
    public void setUp() throws Exception {
        screens = new AudioScreens();
        app = screens.app;
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts at most one of the two, since both bind port 8000.
        if (server != null) {
            server.stop();
        }
        if (socket != null) {
            socket.close();
        }
    }

    private void startServer() throws Exception {
        // The remote track's file under this directory is the one whose length the download test
        // compares with the cached copy.
        server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
    }

    /** A server on port 8000 that answers with this content type, then sends a byte every 10 ms until the client leaves. */
    private void startTrickle(String contentType) throws Exception {
        socket = new ServerSocket();
        // Set before bind so the port can be bound again soon after an earlier test closed its
        // socket.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("localhost", 8000));
        Thread thread = new Thread(() -> {
            // Accepts a single client. The loop has no exit, so it ends only when a write fails
            // after the client goes, and the catch absorbs that.
            try (Socket client = socket.accept()) {
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes());
                while (true) {
                    // One zero byte every 10 ms keeps a download busy long enough for the test to
                    // cancel it.
                    out.write(0);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // The client left.
            }
        });
        // A daemon thread does not keep the JVM alive if the client never leaves.
        thread.setDaemon(true);
        thread.start();
    }

    private ActivityController<Audio197917> open() {
        return screens.open(Audio197917.class, R.string.Audio197917_activity_title);
    }

    /** Long-presses the row and returns the titles its context menu shows. */
    private static List<String> menu(Audio197917 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Runs the main looper so the context menu is on screen before it is read. The menu is
        // cast to an AlertDialog, whose list holds the entry titles.
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /** Chooses the entry with this title from the row's context menu. */
    private void choose(Audio197917 screen, int row, int title) {
        // Finds the entry by its shown title, so the test doesn't depend on menu order. A missing
        // entry fails with the title as its message.
        int index = menu(screen, row).indexOf(app.getString(title));
        assertTrue(app.getString(title), index >= 0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks with the list's own item id for that index, as a real tap would pass it.
        list.performItemClick(null, index, list.getItemIdAtPosition(index));
        idle();
    }

    /** The states the cache service announced for the remote track, in order. */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        // Reads every broadcast sent so far, in sending order. The list therefore builds up across
        // several downloads in one test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
                    && REMOTE.equals(intent.getStringExtra(P + "extra.FILE"))) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return states;
    }

    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + action).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private int cachedFiles() {
        return new File(screens.cache.getDirectory()).list().length;
    }

    @Test
    public void downloadPutsTheRemoteTrackInTheCacheAndRedrawsTheRow() throws Exception {
        startServer();
        Audio197917 screen = open().get();
        // A one-element array so the anonymous observer can count into it.
        int[] redraws = new int[1];
        ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        choose(screen, ROW, R.string.audio_context_menu_download);
        // Delivers the queued download intent to the services and runs them until they are done.
        screens.runServices();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        File file = new File(screens.cache.getPath(REMOTE));
        assertEquals(new File(screens.cache.getDirectory()), file.getParentFile());
        assertEquals(new File("stubs/localserver/data/files/remote_track.wav").length(), file.length());
        // At least one full redraw for each of the three announced states.
        assertTrue(redraws[0] >= 3);
        assertTrue(menu(screen, ROW).contains(app.getString(R.string.audio_context_menu_delete_download)));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        startTrickle("audio/wav");
        Audio197917 screen = open().get();
        choose(screen, ROW, R.string.audio_context_menu_download);
        // The download runs on its own thread, with a downloader built by hand. This leaves the
        // test thread free to choose cancel while bytes are still arriving from the trickle
        // server.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Intent download = AudioScreens.parcelled(shadowOf(app).getNextStartedService());
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        screens.await(() -> screens.cache.getState(REMOTE) == CacheItem.CacheState.DOWNLOADING);
        choose(screen, ROW, R.string.audio_context_menu_cancel_download);
        // The cancel goes to the downloader that runs the download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle();
        // A bounded join, so a download that ignores the cancel fails at isAlive instead of
        // hanging the test.
        worker.join(10000);
        screens.await(() -> screens.cache.getState(REMOTE) == CacheItem.CacheState.CANCELLED);
        assertFalse(worker.isAlive());
        // A cancel ends with no ERROR broadcast and leaves no partial file in the cache directory.
        assertEquals(0, sent("AudioCache.broadcast.ERROR"));
        assertEquals(0, cachedFiles());
        assertTrue(menu(screen, ROW).contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        startServer();
        Audio197917 screen = open().get();
        choose(screen, ROW, R.string.audio_context_menu_download);
        screens.runServices();
        File file = new File(screens.cache.getPath(REMOTE));
        assertTrue(file.isFile());
        choose(screen, ROW, R.string.audio_context_menu_delete_download);
        // The delete finishes asynchronously, so the test waits for its single DELETED broadcast.
        screens.await(() -> sent("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(screens.cache.isCached(REMOTE));
        assertTrue(menu(screen, ROW).contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void aDeleteThatEndsAfterTheCacheServiceWentStillReportsIt() throws Exception {
        startServer();
        Audio197917 screen = open().get();
        choose(screen, ROW, R.string.audio_context_menu_download);
        screens.runServices();
        File file = new File(screens.cache.getPath(REMOTE));
        // Calls deleteCachedFile directly, then destroys the service at once. The DELETED
        // broadcast must still arrive after that.
        assertTrue(screens.cache.deleteCachedFile(REMOTE));
        screens.cache.onDestroy();
        screens.await(() -> sent("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
    }

    @Test
    public void resetPositionStartsThePlayingTrackOver() {
        Audio197917 screen = open().get();
        screens.tap(screen, 0);
        // Moves the main looper clock one second ahead, so the player position reaches at least
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(screens.player.getCurrentPosition() >= 1000);
        choose(screen, 0, R.string.audio_context_menu_reset_position);
        // Under 500 ms leaves room for playback that goes on after the reset.
        assertTrue(screens.player.getCurrentPosition() < 500);
        // The bundled row's cache record, keyed by its file name, is reset to zero as well.
        assertEquals(0, screens.cache.getItem("tone_a.wav").position);
        assertTrue(screens.player.isPlaying());
    }

    @Test
    public void recordsAreSavedAndLoadedAgainWhenTheScreenBinds() throws Exception {
        startServer();
        ActivityController<Audio197917> controller = open();
        screens.downloadAndPlay(controller.get(), ROW);
        String path = screens.cache.getPath(REMOTE);
        controller.pause().stop().destroy();
        // Unbound, the cache service goes and saves its records.
        screens.cache.onDestroy();
        screens.runServices();
        // The records are saved in the app's files directory under this name.
        assertTrue(app.getFileStreamPath("Audio197917_cache.dat").isFile());

        // The loaded records are lined up with the files: one gone meanwhile is no longer cached.
        assertTrue(new File(path).delete());
        screens.bindCache();
        Audio197917 screen = open().get();
        // The reloaded record still maps REMOTE to the same path, even though the file itself is
        // gone.
        assertEquals(path, screens.cache.getPath(REMOTE));
        // The record is lined up with the files after loading, so the test waits for the record to
        // stop counting as cached.
        screens.await(() -> !screens.cache.isCached(REMOTE));
        assertTrue(menu(screen, ROW).contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void aTrackStreamsUntilItIsDownloadedThenPlaysFromTheCache() throws Exception {
        startServer();
        ActivityController<Audio197917> controller = open();
        screens.tap(controller.get(), ROW);
        // Before any download, the player streams straight from the remote uri.
        assertEquals(DataSource.toDataSource(REMOTE), screens.playing.getDataSource());
        assertTrue(screens.player.isStreaming());
        // Stops playback before the track is downloaded and played from the cache.
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        screens.downloadAndPlay(controller.get(), ROW);

        // The screen lines the records up with the player when a new cache service loads them.
        controller.pause().stop().destroy();
        screens.cache.onDestroy();
        screens.runServices();
        screens.bindCache();
        open();
        // Once records reload, the record of the track the player is still on becomes PLAYING.
        screens.await(() -> screens.cache.getState(REMOTE) == CacheItem.CacheState.PLAYING);
    }

    @Test
    public void noConnectionOrAnUnacceptableTypeEndsInAnErrorAndNoFile() throws Exception {
        Audio197917 screen = open().get();
        // Nothing listens on port 8000 yet, so this first download fails to connect and ends in
        // ERROR.
        choose(screen, ROW, R.string.audio_context_menu_download);
        screens.runServices();
        // The second attempt connects, but the server answers text/html and the download ends in
        // ERROR too.
        startTrickle("text/html");
        choose(screen, ROW, R.string.audio_context_menu_download);
        screens.runServices();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR", "QUEUED", "DOWNLOADING", "ERROR"), states());
        assertEquals(2, sent("AudioCache.broadcast.ERROR"));
        assertEquals(0, cachedFiles());

        // With no network the download doesn't start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(screen, ROW, R.string.audio_context_menu_download);
        screens.runServices();
        // Still six states, because without a network no new QUEUED is announced at all.
        assertEquals(6, states().size());
        assertEquals(0, cachedFiles());
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
