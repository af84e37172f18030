/*
 * Drives SoundboardService by calling onStartCommand directly with action intents, then checks the
 * shadow MediaPlayer, the service's state and the notification posted under id 2. setUp first
 * registers media info for two asset tones and one URL, so the shadow player can prepare them. It
 * also keeps the shadow of each player created and hands the service a two-track playlist through
 * its binder. Every start idles the main looper, so prepare and completion callbacks have run
 * before assertions.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The soundboard's jobs, each run by an intent that names the service, as the system hands it to
 * onStartCommand. Its list is the playlist a client hands it through its binder; a track is the
 * intent's TRACK_INDEX in that list.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * The shadow player plays this URL from the media info registered for it, with a duration of
     * 125000 ms.
     */
    private static final String URL = "http://localhost:8000/files/remote_track.wav";

    private Application app;
    private SoundboardService service;
    /**
     * This holds the most recently created player's shadow and stays null when the service never
     * creates one, which some tests assert.
     */
    private ShadowMediaPlayer player;
    /**
     * Sources are stored in playlist order, so sources.get(i) is the data source of track i.
     */
    private final List<DataSource> sources = new ArrayList<DataSource>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // No screen is open, so no cache service runs; one that an earlier test made is gone.
        AudioCacheService.running = null;
        // File descriptors cannot be compared, so each one is keyed by its offset; a source the
        // service opens from the same asset then equals the one recorded here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String asset : new String[] {"tone_a.wav", "tone_b.wav"}) {
            // try-with-resources closes the descriptor once its offset and length have been copied
            // into the data source.
            try (AssetFileDescriptor descriptor = app.getAssets().openFd(asset)) {
                sources.add(DataSource.toDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength()));
            }
            // Each tone lasts 2000 ms and needs no preparation delay.
            ShadowMediaPlayer.addMediaInfo(sources.get(sources.size() - 1), new ShadowMediaPlayer.MediaInfo(2000, 0));
            // The title is the asset name without its extension, which is what the notification
            // shows, for example "tone_b (playing)".
            items.add(new AudioItem(asset, asset.replace(".wav", ""), "", AudioItem.TrackType.ASSET));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(125000, 0));
        // The listener overwrites player on each creation, so it always points at the latest
        // player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);

        service = Robolectric.buildService(SoundboardService.class).create().get();
        // The binder's service reference is the way the playlist reaches the service before any
        // action is started.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, SoundboardService.class));
        ((AudioService) binder.serviceRef.get()).setPlaylist(new Playlist("soundboard", "Soundboard", items));
    }

    /** Starts the service with the action, as an intent that names it, and lets the player run. */
    private void start(String action, Intent intent) {
        // Flags 0 and start id 1 mimic a plain first start by the system.
        service.onStartCommand(intent.setAction(action).setClass(app, SoundboardService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action) {
        start(action, new Intent());
    }

    private void play(int track) {
        // TRACK_INDEX selects the track by its position in the playlist handed over in setUp.
        start(SoundboardService.ACTION_PLAY, new Intent().putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", track));
    }

    private Notification notification() {
        // This returns null when nothing was posted under id 2 or the notification was cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private static String text(Notification notification) {
        // The text is the track's title followed by its state in parentheses.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playPlaysTheTrackAndShowsItPlaying() {
        play(1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(sources.get(1), player.getDataSource());
        assertTrue(service.isPlaying());
        assertEquals("tone_b (playing)", text(notification()));
    }

    @Test
    public void aSecondPlayWhilePlayingSeeksBackToTheStart() {
        play(0);
        // Idling 800 ms advances the started shadow player's position by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(800, player.getCurrentPositionRaw());
        ShadowMediaPlayer first = player;
        // Playing the same track again keeps the same player, resets the position to 0 and keeps
        // it playing.
        play(0);
        assertEquals(first, player);
        assertEquals(0, player.getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void pauseAndPlayIfPausedResume() {
        play(0);
        start(SoundboardService.ACTION_PAUSE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(service.isPaused());
        assertEquals("tone_a (paused)", text(notification()));

        start(SoundboardService.ACTION_PLAY_IF_PAUSED);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(service.isPlaying());
        assertEquals("tone_a (playing)", text(notification()));
    }

    @Test
    public void pauseIfPlayingPausesOnlyAPlayingSound() {
        // With nothing playing, this action leaves the service stopped and creates no player.
        start(SoundboardService.ACTION_PAUSE_IF_PLAYING);
        assertTrue(service.isStopped());
        assertNull(player);

        play(0);
        start(SoundboardService.ACTION_PAUSE_IF_PLAYING);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(service.isPaused());
    }

    @Test
    public void skipAndRewindMoveThroughTheList() {
        play(0);
        // With two tracks, skip moves from index 0 to 1 and rewind moves back to 0, and each move
        // keeps playback running on the new source.
        start(SoundboardService.ACTION_SKIP);
        assertEquals(sources.get(1), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("tone_b (playing)", text(notification()));

        start(SoundboardService.ACTION_REWIND);
        assertEquals(sources.get(0), player.getDataSource());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopReleasesThePlayerAndRemovesTheNotification() {
        play(0);
        // Stop releases the player into the END state, removes the notification and makes the
        // service stop itself.
        start(SoundboardService.ACTION_STOP);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(service.isStopped());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void urlPlaysTheUrlGiven() {
        // The URL arrives as intent data and also serves as the title shown in the notification.
        start(SoundboardService.ACTION_URL, new Intent().setData(Uri.parse(URL)));
        assertEquals(DataSource.toDataSource(URL), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(URL + " (playing)", text(notification()));
    }

    @Test
    public void anUnknownActionDoesNothing() {
        // An action string from another namespace is not recognised, so it creates no player,
        // posts no notification and leaves the service stopped.
        start("com.mivorio.dev640835.app671516.audio.action.PLAY");
        assertNull(player);
        assertTrue(service.isStopped());
        assertNull(notification());
    }
}
