/*
 * Drives the Audio197930 screen through AudioScreens. Besides the rows, controls and
 * refresh-then-reload cycle, one test stops and restarts the same activity instance. It expects
 * the manager to be asked again and to load the saved list rather than expand it. The remaining
 * tests run the live-stream info sequence and the recreate-during-fetch sequence from the helper.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * Audio197930 from the home screen: its list and playback, its own playlist manager, which a
 * restart asks again, its live stream's track info, and track info across a recreate.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197930Test {

    @Test
    public void opensWithItsListPlaysTheTappedTrackAndRefreshesThroughItsManager() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197930> controller = screens.open(Audio197930.class, R.string.Audio197930_activity_title);
        Audio197930 screen = controller.get();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197930_track_titles)), AudioScreens.rows(screen));
        screens.controls(screen, "Tone B", "0:02", "Remote Track");
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197930_activity_title,
                "Audio197930_playlist.json", Audio197930_PlaylistManager::readStatus);
    }

    @Test
    public void aRestartLoadsTheSavedListAgain() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197930> controller = screens.open(Audio197930.class, R.string.Audio197930_activity_title);
        // The first open already leaves a saved playlist, so the restart has a file to load.
        assertEquals(PlaylistStatus.SAVED, Audio197930_PlaylistManager.readStatus(controller.get()));
        controller.pause().stop();
        // Running services after the stop drains anything the stop started, so the next list holds
        // only what the restart starts.
        screens.runServices();
        // restart() reuses the same activity instance instead of creating a new one, yet the
        // manager is still asked.
        controller.restart().resume();
        String manager = "com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.";
        // The first action after the restart must be the manager's LOAD, and EXPAND must not
        // appear at all.
        List<String> actions = screens.runServices();
        assertEquals(manager + "LOAD", actions.get(0));
        assertFalse(actions.contains(manager + "EXPAND"));
        // The list shows four rows again once the load has run.
        assertEquals(4, AudioScreens.rows(controller.get()).size());
    }

    @Test
    public void liveStreamInfoShowsTheStatusAndABadPageIsRemembered() throws Exception {
        AudioScreens screens = new AudioScreens();
        Audio197930 screen = screens.open(Audio197930.class, R.string.Audio197930_activity_title).get();
        // This screen keeps its bad page in lastBadHtml; the task field is read right after the
        // fourth choose.
        screens.liveStreamInfo(screen, () -> screen.lastBadHtml, () -> screen.trackInfoTask);
    }

    @Test
    public void trackInfoShowsAfterARecreateWhileItIsFetched() throws Exception {
        AudioScreens screens = new AudioScreens();
        screens.infoAcrossARecreate(screens.open(Audio197930.class, R.string.Audio197930_activity_title));
    }
}
