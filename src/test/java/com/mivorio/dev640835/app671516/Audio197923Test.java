package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Audio197923 from the home screen: its list and playback, the refresh through its own playlist
 * manager, and its own check of the cache records once they are loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197923Test {
    private AudioScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new AudioScreens();
    }

    private ActivityController<Audio197923> open() {
        return screens.open(Audio197923.class, R.string.Audio197923_activity_title);
    }

    private static String text(Audio197923 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            screens.runServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void opensWithItsListAndItsControlsActOnTheService() {
        Audio197923 screen = open().get();
        assertEquals(4, AudioScreens.layOut(screen).getChildCount());
        screens.tap(screen, 1);
        assertTrue(screens.player.isPlaying());
        assertEquals("Tone B", text(screen, R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        screens.runServices();
        assertTrue(screens.player.isPaused());
        screen.findViewById(R.id.play).performClick();
        screens.runServices();
        screen.findViewById(R.id.next).performClick();
        screens.runServices();
        assertEquals("Remote Track", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        screens.runServices();
        assertEquals("Tone B", text(screen, R.id.track_title));
        assertTrue(screens.player.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        screens.runServices();
        assertTrue(screens.player.isStopped());
    }

    @Test
    public void refreshExpandsAndSavesThroughItsManager() {
        ActivityController<Audio197923> controller = open();
        File saved = new File(screens.app.getFilesDir(), "Audio197923_playlist.json");
        assertTrue(saved.delete());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.action.EXPAND"),
                screens.runServices());
        assertEquals(PlaylistStatus.SAVED, Audio197923_PlaylistManager.readStatus(screens.app));
        assertTrue(saved.isFile());
    }

    @Test
    public void loadedRecordsWhoseFileIsGoneAreNoLongerCached() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            Audio197923 screen = open().get();
            screens.choose(screen, 2, 12);
            await(() -> screens.cache.isCached(AudioScreens.REMOTE));
            assertTrue(new File(screens.cache.getPath(AudioScreens.REMOTE)).delete());
            screens.app.sendBroadcast(new Intent("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT));
            shadowOf(Looper.getMainLooper()).idle();
            await(() -> !screens.cache.isCached(AudioScreens.REMOTE));
            assertTrue(screens.cache.contains(AudioScreens.REMOTE));
        } finally {
            server.stop();
        }
    }
}
