package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Audio197922 from the home screen: its list and playback, the refresh through its own playlist
 * manager, and its own message when a stream's status can't be had.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197922Test {
    private AudioScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new AudioScreens();
    }

    private ActivityController<Audio197922> open() {
        return screens.open(Audio197922.class, R.string.Audio197922_activity_title);
    }

    private static String text(Audio197922 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsListAndItsControlsActOnTheService() {
        Audio197922 screen = open().get();
        RecyclerView recycler = AudioScreens.layOut(screen);
        assertEquals(4, recycler.getChildCount());
        assertEquals("Live Stream", ((TextView) recycler.getChildAt(3).findViewById(android.R.id.text1)).getText().toString());

        screens.tap(screen, 2);
        assertEquals(AudioScreens.REMOTE, screens.player.getCurrentItem().uri);
        assertEquals("Remote Track", text(screen, R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        screens.runServices();
        assertTrue(screens.player.isPaused());
        screen.findViewById(R.id.play).performClick();
        screens.runServices();
        assertTrue(screens.player.isPlaying());
        screen.findViewById(R.id.prev).performClick();
        screens.runServices();
        assertEquals("Tone B", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        screens.runServices();
        assertEquals("Remote Track", text(screen, R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        screens.runServices();
        assertTrue(screens.player.isStopped());
    }

    @Test
    public void refreshExpandsAndSavesThroughItsManager() {
        ActivityController<Audio197922> controller = open();
        File saved = new File(screens.app.getFilesDir(), "Audio197922_playlist.json");
        assertTrue(saved.delete());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.EXPAND"),
                screens.runServices());
        assertEquals(PlaylistStatus.SAVED, Audio197922_PlaylistManager.readStatus(screens.app));
        assertTrue(saved.isFile());
    }

    @Test
    public void aStreamWithNoStatusPageShowsTheScreensOwnError() throws Exception {
        LocalServer server = new LocalServer(8000, Files.createTempDirectory("status").toFile());
        server.start();
        try {
            Audio197922 screen = open().get();
            screens.choose(screen, 3, 6);
            // The fetch runs in the background; the screen drops its task once it has answered.
            for (int i = 0; i < 500 && screen.trackInfoTask != null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(screen.getString(R.string.error_getting_track_info, screen.getString(R.string.unknown_error)),
                    ShadowToast.getTextOfLatestToast());
            assertNull(screen.lastBad7Html);
        } finally {
            server.stop();
        }
    }
}
