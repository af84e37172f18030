/*
 * Drives the Audio197919 screen through the shared AudioScreens helper, opening it from the home
 * screen each time. The first test checks the title and rows, runs the playback controls and then
 * the refresh-and-reload cycle on the same controller. The second test starts a local server over
 * the stub data folder so that stream info and a remote download have something to fetch. Each
 * test builds its own AudioScreens, whose constructor binds fresh services and registers the media
 * the host player knows.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/**
 * Audio197919 from the home screen: its list and playback, and the jobs that run through its own
 * playlist manager, track-info listeners and cache joins.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197919Test {

    @Test
    public void opensWithItsListPlaysTheTappedTrackAndRefreshesThroughItsManager() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197919> controller = screens.open(Audio197919.class, R.string.Audio197919_activity_title);
        Audio197919 screen = controller.get();
        assertEquals("Tone Radio", screen.getTitle().toString());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197919_track_titles)), AudioScreens.rows(screen));
        screens.controls(screen, "First Tone", "0:02", "Downloadable Tone");
        // The status reader is passed in because each screen's manager has its own static method;
        // this one is getStatus.
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197919_activity_title,
                "Audio197919_playlist.json", Audio197919_PlaylistManager::getStatus);
    }

    @Test
    public void streamInfoShowsTheServersStatusAndARemoteTrackDownloadsAndPlays() throws Exception {
        // Port 8000 is the host in AudioScreens.REMOTE, so the screen's requests for the remote
        // file reach this server.
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            AudioScreens screens = new AudioScreens();
            Audio197919 screen = screens.open(Audio197919.class, R.string.Audio197919_activity_title).get();
            // Row 3's group-6 entry starts the info fetch, and info() then waits until its
            // progress dialog has closed.
            AudioScreens.choose(screen, 3, 6);
            assertEquals("Radio Stream\n\nStand-in Song", AudioScreens.text(AudioScreens.info(screen), R.id.title_text));
            screens.downloadAndPlay(screen, 1);
        } finally {
            // Stopping in finally frees the port for the next test even when an assertion fails.
            server.stop();
        }
    }
}
