/*
 * Drives the Audio197922 screen through AudioScreens. The first test covers rows, controls and the
 * refresh-then-reload cycle, reading status through readStatus. The second serves an empty folder
 * on port 8000 so that the stream's info fetch fails. It then checks the screen's own error toast
 * and that no bad page was recorded.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;

/**
 * Audio197922 from the home screen: its list and playback, the refresh through its own playlist
 * manager, and its own message when a stream's status can't be had.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197922Test {

    @Test
    public void opensWithItsListPlaysTheTappedTrackAndRefreshesThroughItsManager() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197922> controller = screens.open(Audio197922.class, R.string.Audio197922_activity_title);
        Audio197922 screen = controller.get();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197922_track_titles)), AudioScreens.rows(screen));
        screens.controls(screen, "Tone B", "0:02", "Remote Track");
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197922_activity_title,
                "Audio197922_playlist.json", Audio197922_PlaylistManager::readStatus);
    }

    @Test
    public void aStreamWithNoStatusPageShowsTheScreensOwnError() throws Exception {
        // A fresh empty temporary folder gives the server no status page to serve for the stream.
        LocalServer server = new LocalServer(8000, Files.createTempDirectory("status").toFile());
        server.start();
        try {
            Audio197922 screen = new AudioScreens().open(Audio197922.class, R.string.Audio197922_activity_title).get();
            AudioScreens.choose(screen, 3, 6);
            // The returned dialog is ignored, because on failure the result is read from the
            // toast.
            AudioScreens.info(screen);
            // The expected text is the error format filled with the unknown-error string.
            assertEquals(screen.getString(R.string.error_getting_track_info, screen.getString(R.string.unknown_error)),
                    ShadowToast.getTextOfLatestToast());
            // A fetch that fails outright leaves lastBad7Html null, unlike a page that is read but
            // doesn't parse.
            assertNull(screen.lastBad7Html);
        } finally {
            server.stop();
        }
    }
}
