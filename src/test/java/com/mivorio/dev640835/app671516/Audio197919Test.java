package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio197919 from the home screen: its list and playback, and the jobs that run through its own
 * playlist manager, track-info listeners and cache joins.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197919Test {

    private static String text(Audio197919 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Audio197919 screen) {
        RecyclerView recycler = AudioScreens.layOut(screen);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    @Test
    public void opensWithItsListAndPlaysTheTappedTrack() throws Exception {
        AudioScreens screens = new AudioScreens();
        Audio197919 screen = screens.open(Audio197919.class, R.string.Audio197919_activity_title).get();
        assertEquals("Tone Radio", screen.getTitle().toString());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197919_track_titles)), rows(screen));

        screens.tap(screen, 0);
        assertTrue(screens.player.isPlaying());
        assertEquals("First Tone", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        screens.runServices();
        assertTrue(screens.player.isPaused());
        screen.findViewById(R.id.play).performClick();
        screens.runServices();
        assertTrue(screens.player.isPlaying());
        screen.findViewById(R.id.next).performClick();
        screens.runServices();
        assertEquals("Downloadable Tone", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        screens.runServices();
        assertEquals("First Tone", text(screen, R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        screens.runServices();
        assertTrue(screens.player.isStopped());
    }

    @Test
    public void refreshExpandsAndSavesThroughItsManagerAndTheNextStartLoads() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197919> controller = screens.open(Audio197919.class, R.string.Audio197919_activity_title);
        File saved = new File(screens.app.getFilesDir(), "Audio197919_playlist.json");
        assertTrue(saved.delete());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList(Audio197919_PlaylistManager.ACTION_EXPAND), screens.runServices());
        assertEquals(PlaylistStatus.SAVED, Audio197919_PlaylistManager.getStatus(screens.app));
        assertTrue(saved.isFile());
        controller.pause().stop().destroy();
        screens.runServices();

        // The next start shows the saved list, so a title changed in the file shows.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Second Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));
        Audio197919 screen = screens.open(Audio197919.class, R.string.Audio197919_activity_title).get();
        assertEquals(Arrays.asList("First Tone", "Downloadable Tone", "Saved Tone", "Radio Stream"), rows(screen));
    }

    @Test
    public void streamInfoShowsTheServersStatusAndARemoteTrackDownloadsAndPlays() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            AudioScreens screens = new AudioScreens();
            Audio197919 screen = screens.open(Audio197919.class, R.string.Audio197919_activity_title).get();
            screens.choose(screen, 3, 6);
            // The fetch runs in the background; its result replaces the progress dialog.
            for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Radio Stream\n\nStand-in Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            info.dismiss();

            screens.choose(screen, 1, 11);
            assertTrue(screens.cache.isCached(AudioScreens.REMOTE));
            assertEquals(AudioScreens.REMOTE, screens.player.getCurrentItem().uri);
            assertTrue(new File(screens.cache.getPath(AudioScreens.REMOTE)).isFile());
        } finally {
            server.stop();
        }
    }
}
