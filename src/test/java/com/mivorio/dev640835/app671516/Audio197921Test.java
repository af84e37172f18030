package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio197921 from the home screen: its list, playback, and the refresh through its own
 * playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197921Test {
    private static final String MANAGER = "com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.";

    private AudioScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new AudioScreens();
    }

    private ActivityController<Audio197921> open() {
        return screens.open(Audio197921.class, R.string.Audio197921_activity_title);
    }

    private static String text(Audio197921 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsListAndPlaysTheTappedTrack() {
        Audio197921 screen = open().get();
        RecyclerView recycler = AudioScreens.layOut(screen);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197921_track_titles)), titles);

        screens.tap(screen, 2);
        assertTrue(screens.player.isPlaying());
        assertEquals(AudioScreens.REMOTE, screens.player.getCurrentItem().uri);
        assertEquals("Remote Track", text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
    }

    @Test
    public void playPauseStopPreviousAndNextActOnTheService() {
        Audio197921 screen = open().get();
        screens.tap(screen, 0);
        screen.findViewById(R.id.pause).performClick();
        screens.runServices();
        assertTrue(screens.player.isPaused());
        screen.findViewById(R.id.play).performClick();
        screens.runServices();
        assertTrue(screens.player.isPlaying());
        screen.findViewById(R.id.next).performClick();
        screens.runServices();
        assertEquals("Tone B", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        screens.runServices();
        assertEquals("Tone A", text(screen, R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        screens.runServices();
        assertTrue(screens.player.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void refreshExpandsThroughItsManagerAndTheNextStartLoadsTheSavedList() {
        ActivityController<Audio197921> controller = open();
        File saved = new File(screens.app.getFilesDir(), "Audio197921_playlist.json");
        assertTrue(saved.delete());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList(MANAGER + "action.EXPAND"), screens.runServices());
        assertEquals(PlaylistStatus.SAVED, Audio197921_PlaylistManager.getStatus(screens.app));
        assertTrue(saved.isFile());
        controller.pause().stop().destroy();
        screens.runServices();

        int expanded = sent(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        controller = open();
        assertEquals(1, sent(MANAGER + "broadcast.PLAYLIST_LOADED"));
        assertEquals(expanded, sent(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(4, AudioScreens.layOut(controller.get()).getChildCount());
    }

    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(screens.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
