/*
 * Drives the Audio197924 screen through AudioScreens. It checks rows, controls and the
 * refresh-then-reload cycle, then the live stream's info across four fetches that liveStreamInfo
 * stages on its own server.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Audio197924 from the home screen: its list and playback, its own playlist manager, and its
 * live stream's track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197924Test {

    @Test
    public void opensWithItsListPlaysTheTappedTrackAndRefreshesThroughItsManager() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197924> controller = screens.open(Audio197924.class, R.string.Audio197924_activity_title);
        Audio197924 screen = controller.get();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197924_track_titles)), AudioScreens.rows(screen));
        screens.controls(screen, "Tone B", "0:02", "Remote Track");
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197924_activity_title,
                "Audio197924_playlist.json", Audio197924_PlaylistManager::readStatus);
    }

    @Test
    public void liveStreamInfoShowsTheStatusAndABadPageIsRemembered() throws Exception {
        AudioScreens screens = new AudioScreens();
        Audio197924 screen = screens.open(Audio197924.class, R.string.Audio197924_activity_title).get();
        // The suppliers are read at each step, so the helper sees this screen's lastErrorHtml and
        // trackInfoTask as they stand after each fetch.
        screens.liveStreamInfo(screen, () -> screen.lastErrorHtml, () -> screen.trackInfoTask);
    }
}
