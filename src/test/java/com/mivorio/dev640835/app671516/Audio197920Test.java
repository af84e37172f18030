/*
 * Drives the Audio197920 screen through the shared AudioScreens helper. One test covers the title,
 * rows, controls and the refresh that saves the playlist and is loaded on the next start. Another
 * serves the stub data on port 8000 and asks the stream's info, then downloads and plays the
 * remote track. A third registers file tags with the host's media reader and checks which tag
 * lands in each field. Each test builds its own AudioScreens, so bound services and registered
 * media don't carry over.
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
 * Audio197920 from the home screen: its list and playback, and the jobs that run through its own
 * playlist manager, track-info listeners and cache joins.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197920Test {

    @Test
    public void opensWithItsListPlaysTheTappedTrackAndRefreshesThroughItsManager() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197920> controller = screens.open(Audio197920.class, R.string.Audio197920_activity_title);
        Audio197920 screen = controller.get();
        assertEquals("Tone Mix", screen.getTitle().toString());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197920_track_titles)), AudioScreens.rows(screen));
        screens.controls(screen, "Tone One", "0:02", "Tone Two");
        // Each manager has its own static status reader; here it is getStatus.
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197920_activity_title,
                "Audio197920_playlist.json", Audio197920_PlaylistManager::getStatus);
    }

    @Test
    public void streamInfoShowsTheServersStatusAndARemoteTrackDownloadsAndPlays() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            AudioScreens screens = new AudioScreens();
            Audio197920 screen = screens.open(Audio197920.class, R.string.Audio197920_activity_title).get();
            // On this screen the stream is row 0 and the remote track is row 3, unlike
            // Audio197919.
            AudioScreens.choose(screen, 0, 6);
            assertEquals("Stream Live\n\nStand-in Song", AudioScreens.text(AudioScreens.info(screen), R.id.title_text));
            screens.downloadAndPlay(screen, 3);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFilesTagsShowWithItsGenreInTheThirdPlace() throws Exception {
        AudioScreens screens = new AudioScreens();
        // Passing "Tones" asserts that the year_text field shows the genre tag fileInfo registers,
        // not the year "1999" it also registers.
        screens.fileInfo(screens.open(Audio197920.class, R.string.Audio197920_activity_title).get(), 1, 3, "Tones");
    }
}
