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
 * Audio197920 from the home screen: its list and playback, and the jobs that run through its own
 * playlist manager, track-info listeners and cache joins.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197920Test {

    private static String text(Audio197920 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Audio197920 screen) {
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
        Audio197920 screen = screens.open(Audio197920.class, R.string.Audio197920_activity_title).get();
        assertEquals("Tone Mix", screen.getTitle().toString());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197920_track_titles)), rows(screen));

        screens.tap(screen, 1);
        assertTrue(screens.player.isPlaying());
        assertEquals("Tone One", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        screens.runServices();
        assertTrue(screens.player.isPaused());
        screen.findViewById(R.id.play).performClick();
        screens.runServices();
        assertTrue(screens.player.isPlaying());
        screen.findViewById(R.id.next).performClick();
        screens.runServices();
        assertEquals("Tone Two", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        screens.runServices();
        assertEquals("Tone One", text(screen, R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        screens.runServices();
        assertTrue(screens.player.isStopped());
    }

    @Test
    public void refreshExpandsAndSavesThroughItsManagerAndTheNextStartLoads() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197920> controller = screens.open(Audio197920.class, R.string.Audio197920_activity_title);
        File saved = new File(screens.app.getFilesDir(), "Audio197920_playlist.json");
        assertTrue(saved.delete());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.EXPAND"), screens.runServices());
        assertEquals(PlaylistStatus.SAVED, Audio197920_PlaylistManager.getStatus(screens.app));
        assertTrue(saved.isFile());
        controller.pause().stop().destroy();
        screens.runServices();

        // The next start shows the saved list, so a title changed in the file shows.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Tone Two", "Saved Tone").getBytes(StandardCharsets.UTF_8));
        Audio197920 screen = screens.open(Audio197920.class, R.string.Audio197920_activity_title).get();
        assertEquals(Arrays.asList("Stream Live", "Tone One", "Saved Tone", "Tone Download"), rows(screen));
    }

    @Test
    public void streamInfoShowsTheServersStatusAndARemoteTrackDownloadsAndPlays() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            AudioScreens screens = new AudioScreens();
            Audio197920 screen = screens.open(Audio197920.class, R.string.Audio197920_activity_title).get();
            screens.choose(screen, 0, 6);
            // The fetch runs in the background; its result replaces the progress dialog.
            for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Stream Live\n\nStand-in Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            info.dismiss();

            screens.choose(screen, 3, 11);
            assertTrue(screens.cache.isCached(AudioScreens.REMOTE));
            assertEquals(AudioScreens.REMOTE, screens.player.getCurrentItem().uri);
            assertTrue(new File(screens.cache.getPath(AudioScreens.REMOTE)).isFile());
        } finally {
            server.stop();
        }
    }
}
