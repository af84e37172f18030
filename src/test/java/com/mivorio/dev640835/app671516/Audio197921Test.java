/*
 * Drives the Audio197921 screen through AudioScreens. The first test checks the rows, the controls
 * and the refresh-then-reload cycle. The second recreates the screen while a track-info fetch is
 * in progress and checks the info still shows.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Audio197921 from the home screen: its list, playback, the refresh through its own
 * playlist manager, and track info across a recreate.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197921Test {

    @Test
    public void opensWithItsListPlaysTheTappedTrackAndRefreshesThroughItsManager() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197921> controller = screens.open(Audio197921.class, R.string.Audio197921_activity_title);
        Audio197921 screen = controller.get();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197921_track_titles)), AudioScreens.rows(screen));
        screens.controls(screen, "Tone A", "0:02", "Tone B");
        // text() returns null for a hidden view, so "" means the title field stays visible but
        // blank after the stop from the menu.
        assertEquals("", AudioScreens.text(screen, R.id.track_title));
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197921_activity_title,
                "Audio197921_playlist.json", Audio197921_PlaylistManager::getStatus);
    }

    @Test
    public void trackInfoShowsAfterARecreateWhileItIsFetched() throws Exception {
        AudioScreens screens = new AudioScreens();
        // The controller itself is passed because infoAcrossARecreate saves its state and rebuilds
        // the screen from its intent.
        screens.infoAcrossARecreate(screens.open(Audio197921.class, R.string.Audio197921_activity_title));
    }
}
