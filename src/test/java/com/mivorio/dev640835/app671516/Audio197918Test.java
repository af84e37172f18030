/*
 * Runs the same AudioScreens checks used for Audio197917 against Audio197918, with its own titles,
 * playlist file and manager status. The blink test pauses a track and stops the activity, and
 * checks that the paused time stays visible. After restart and resume it checks that the time
 * blinks again once the services have run. The stream test uses LocalServer on port 8000 and stops
 * it in a finally block.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Audio197918 from the home screen: its list and playback, the paused time's blink, and the jobs
 * that run through its own playlist manager, track-info listeners and cache joins.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197918Test {

    @Test
    public void opensWithItsListPlaysTheTappedTrackAndRefreshesThroughItsManager() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197918> controller = screens.open(Audio197918.class, R.string.Audio197918_activity_title);
        Audio197918 screen = controller.get();
        assertEquals("Tone Pair", screen.getTitle().toString());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197918_track_titles)), AudioScreens.rows(screen));
        screens.controls(screen, "High Tone", "0:02", "Low Tone");
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197918_activity_title,
                "Audio197918_playlist.json", Audio197918_PlaylistManager::getStatus);
    }

    @Test
    public void thePausedTimeStopsBlinkingWhileTheScreenIsAwayAndBlinksAgainOnReturn() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197918> controller = screens.open(Audio197918.class, R.string.Audio197918_activity_title);
        screens.tap(controller.get(), 0);
        screens.click(controller.get(), R.id.pause);
        View time = controller.get().findViewById(R.id.time_current);
        controller.pause().stop();
        for (int i = 0; i < 2; i++) {
            // While stopped, the time stays visible at both half-second steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.restart().resume();
        // Delivers the intents the screen started when it came back, before the blink is checked.
        screens.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void streamInfoShowsTheServersStatusAndARemoteTrackDownloadsAndPlays() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            AudioScreens screens = new AudioScreens();
            Audio197918 screen = screens.open(Audio197918.class, R.string.Audio197918_activity_title).get();
            // Row 3 with the same entry value 6 that Audio197917MenuTest calls TRACK_INFO.
            AudioScreens.choose(screen, 3, 6);
            assertEquals("Server Stream\n\nStand-in Song", AudioScreens.text(AudioScreens.info(screen), R.id.title_text));
            // Then downloads row 2 and plays it from the cache.
            screens.downloadAndPlay(screen, 2);
        } finally {
            server.stop();
        }
    }
}
