/*
 * Checks the track-info entry of the track context menu. Choosing it shows a ProgressDialog first,
 * then an info dialog whose texts come from the live stream's server status or from a file's tags.
 * AudioScreens opens the screen, chooses entries and reads dialog texts. Tests that need
 * LocalServer on port 8000 stop it in a finally block, even when an assertion fails.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * The track-info entry of Audio197917's track context menu, opened from the home screen. The test
 * runs the services the screen starts, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197917MenuTest {
    /**
     * Row indexes in the screen's track list, and the value AudioScreens.choose takes for the
     * track-info entry.
     */
    private static final int TONE_A = 0;
    private static final int REMOTE_FILE = 2;
    private static final int LIVE_STREAM = 3;
    private static final int TRACK_INFO = 6;

    private AudioScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new AudioScreens();
    }

    private Audio197917 open() {
        return screens.open(Audio197917.class, R.string.Audio197917_activity_title).get();
    }

    @Test
    public void liveStreamInfoShowsItsServersStatus() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            Audio197917 screen = open();
            AudioScreens.choose(screen, LIVE_STREAM, TRACK_INFO);
            // The progress dialog is up while the fetch runs, before the info dialog is read.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = AudioScreens.info(screen);
            assertEquals("Live Stream\n\nStand-in Song", AudioScreens.text(info, R.id.title_text));
            // One line for each status value the stub server reports for the stream.
            assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                    AudioScreens.text(info, R.id.shoutcast_text));
            assertEquals("The local server's live stream.", AudioScreens.text(info, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aBundledOrRemoteFileShowsItsTagsAndAFailedReadItsTitleAndDescription() throws Exception {
        // AudioScreens.fileInfo checks rows TONE_A and REMOTE_FILE, and is given the year string
        // "1999".
        screens.fileInfo(open(), TONE_A, REMOTE_FILE, "1999");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The fetch waits to run until the dialog is cancelled.
        PausedExecutorService fetches = new PausedExecutorService();
        // AsyncTask work goes to the paused executor, so the fetch is held until runAll.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        Audio197917 screen = open();
        AudioScreens.choose(screen, LIVE_STREAM, TRACK_INFO);
        BaseInfoTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the progress dialog cancels the held task before it has run.
        assertTrue(task.isCancelled());
        // No dialog with id 3 was created for the cancelled fetch.
        assertNull(shadowOf(screen).getDialogById(3));
        // The held fetch still runs and finishes afterwards. Yet no new dialog appears: the latest
        // dialog is still the cancelled progress dialog.
        fetches.runAll();
        AudioScreens.info(screen);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
