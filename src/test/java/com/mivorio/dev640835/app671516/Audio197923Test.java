/*
 * Drives the Audio197923 screen through AudioScreens. The first test covers rows, controls and the
 * refresh-then-reload cycle. The second serves the stub data on port 8000 and lets a context-menu
 * entry cache the remote file. It then deletes that file on disk and sends the cache's LOADED
 * broadcast by hand. It expects the record to remain but no longer count as cached. await runs
 * started services between polls, which is what moves the download and the check forward.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/**
 * Audio197923 from the home screen: its list and playback, the refresh through its own playlist
 * manager, and its own check of the cache records once they are loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197923Test {

    @Test
    public void opensWithItsListPlaysTheTappedTrackAndRefreshesThroughItsManager() throws Exception {
        AudioScreens screens = new AudioScreens();
        ActivityController<Audio197923> controller = screens.open(Audio197923.class, R.string.Audio197923_activity_title);
        Audio197923 screen = controller.get();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio197923_track_titles)), AudioScreens.rows(screen));
        screens.controls(screen, "Tone B", "0:02", "Remote Track");
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197923_activity_title,
                "Audio197923_playlist.json", Audio197923_PlaylistManager::readStatus);
    }

    @Test
    public void loadedRecordsWhoseFileIsGoneAreNoLongerCached() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            AudioScreens screens = new AudioScreens();
            Audio197923 screen = screens.open(Audio197923.class, R.string.Audio197923_activity_title).get();
            // After the group-12 entry on row 2, the remote file's becoming cached shows this
            // entry is what starts the download.
            AudioScreens.choose(screen, 2, 12);
            // await keeps running the started services until the file is in the cache, for at most
            // about five seconds.
            screens.await(() -> screens.cache.isCached(AudioScreens.REMOTE));
            // The file is removed outside the cache service, leaving a record whose file is gone.
            assertTrue(new File(screens.cache.getPath(AudioScreens.REMOTE)).delete());
            // The broadcast is sent as if the records had just been loaded, so the screen's check
            // runs over them.
            screens.app.sendBroadcast(new Intent("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT));
            // Idling the main looper delivers the broadcast before the wait begins.
            shadowOf(Looper.getMainLooper()).idle();
            screens.await(() -> !screens.cache.isCached(AudioScreens.REMOTE));
            // contains stays true while isCached became false: the record is kept but not counted
            // as cached.
            assertTrue(screens.cache.contains(AudioScreens.REMOTE));
        } finally {
            server.stop();
        }
    }
}
