package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Audio197924 from the home screen: its list and playback, its own playlist manager, and its
 * live stream's track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197924Test {

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void opensWithItsListAndPlaysTheTappedTrack() throws Exception {
        AudioScreens screens = new AudioScreens();
        Audio197924 screen = screens.open(Audio197924.class, R.string.Audio197924_activity_title).get();
        assertEquals("Live Stream", text(AudioScreens.layOut(screen).getChildAt(3), android.R.id.text1));

        screens.tap(screen, 2);
        assertEquals(AudioScreens.REMOTE, screens.player.getCurrentItem().uri);
        View controls = screen.getWindow().getDecorView();
        assertEquals("Remote Track", text(controls, R.id.track_title));
        assertEquals("2:05", text(controls, R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        screens.runServices();
        assertTrue(screens.player.isPaused());
        screen.findViewById(R.id.play).performClick();
        screens.runServices();
        assertTrue(screens.player.isPlaying());
        screen.findViewById(R.id.prev).performClick();
        screens.runServices();
        assertEquals("Tone B", screens.player.getCurrentItem().title);
        screen.findViewById(R.id.next).performClick();
        screens.runServices();
        assertEquals("Remote Track", text(controls, R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        screens.runServices();
        assertTrue(screens.player.isStopped());
    }

    @Test
    public void refreshSavesThroughItsManagerAndTheNextStartLoadsTheSavedList() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197924> controller = screens.open(Audio197924.class, R.string.Audio197924_activity_title);
        File saved = new File(screens.app.getFilesDir(), "Audio197924_playlist.json");
        assertTrue(saved.delete());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(screens.runServices().toString().contains("EXPAND"));
        assertTrue(saved.isFile());
        controller.pause().stop().destroy();
        screens.runServices();

        Audio197924 screen = AppStart.open(screens.app.getString(R.string.Audio197924_activity_title), Audio197924.class);
        assertFalse(screens.runServices().toString().contains("EXPAND"));
        assertEquals(4, AudioScreens.layOut(screen).getChildCount());
    }

    /** Waits for the screen's track-info task, if it hasn't ended yet, and returns the info dialog's view. */
    private static View info(Audio197924 screen) throws InterruptedException {
        AsyncTask<?, ?, ?> task = screen.trackInfoTask;
        for (int i = 0; i < 500 && task != null && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void liveStreamInfoShowsTheStatusAndABadPageIsRemembered() throws Exception {
        File data = Files.createTempDirectory("status").toFile();
        LocalServer server = new LocalServer(8000, data);
        server.start();
        try {
            AudioScreens screens = new AudioScreens();
            Audio197924 screen = screens.open(Audio197924.class, R.string.Audio197924_activity_title).get();
            screens.choose(screen, 3, 6);
            info(screen);
            assertEquals(screens.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

            Files.copy(new File("stubs/localserver/data/7.html").toPath(), new File(data, "7.html").toPath());
            screens.choose(screen, 3, 6);
            View shown = info(screen);
            assertEquals("Live Stream\n\nStand-in Song", text(shown, R.id.title_text));
            assertTrue(text(shown, R.id.shoutcast_text).startsWith("Online\nListeners: 3 (5 unique)"));
            // The host prepares a managed dialog only when it creates it; a device, at each show.
            screen.removeDialog(2);

            Files.write(new File(data, "7.html").toPath(), "Not a status page".getBytes());
            screens.choose(screen, 3, 6);
            shown = info(screen);
            assertEquals("http://localhost:8000/stream", screen.lastErrorHtml);
            assertEquals("Live Stream", text(shown, R.id.title_text));
            assertNull(text(shown, R.id.shoutcast_text));
            assertEquals("The local server's live stream.", text(shown, R.id.description_text));
            screens.choose(screen, 3, 6);
            assertNull(screen.trackInfoTask);
        } finally {
            server.stop();
        }
    }
}
