/*
 * Covers the player screen's controls through AudioScreens. This includes opening from home with
 * the LOAD and EXPAND actions sent to the playlist manager, and repeat and shuffle toggles that
 * last through a destroyed and reopened screen. It also covers the time view's blink while paused,
 * sharing, the no-playlist error, Up navigation and scrolling titles. Service state is read from
 * the AudioService that AudioScreens exposes as player.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The playback jobs of Audio197917, each opened from the launcher's home screen. The test hands
 * the intents the screen starts to the playback service and the playlist manager, as the system
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197917Test {
    /**
     * Prefix of the playlist manager's intent actions. The actions runServices returns are
     * filtered down to those with this prefix.
     */
    private static final String MANAGER = "com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.";

    private AudioScreens screens;
    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        screens = new AudioScreens();
        app = screens.app;
        service = screens.player;
    }

    private ActivityController<Audio197917> open() {
        return screens.open(Audio197917.class, R.string.Audio197917_activity_title);
    }

    private Audio197917 openAndPlay(int track) {
        Audio197917 screen = open().get();
        screens.tap(screen, track);
        return screen;
    }

    @Test
    public void opensFromHomeWithItsListPlaysAndRefreshesThroughItsManager() throws Exception {
        String title = app.getString(R.string.Audio197917_activity_title);
        ActivityController<Audio197917> controller = AppStart.build(Audio197917.class, AppStart.tap(AppStart.home(), title)).setup();
        // runServices returns the actions of the intents it delivered, in order. Only the first
        // two manager actions are checked: LOAD, then EXPAND.
        List<String> actions = screens.runServices();
        actions.removeIf(action -> !action.startsWith(MANAGER));
        assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), actions.subList(0, 2));
        Audio197917 screen = controller.get();
        assertEquals(title, screen.getTitle().toString());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio197917_track_titles)), AudioScreens.rows(screen));

        screens.controls(screen, "Tone A", "0:02", "Tone B");
        assertEquals("0:00", AudioScreens.text(screen, R.id.time_current));
        // Before any track plays, the time reads 0:00 and the title bar is empty.
        assertEquals("", AudioScreens.text(screen, R.id.track_title));
        screens.refreshSavesAndTheNextStartLoads(controller, R.string.Audio197917_activity_title,
                "Audio197917_playlist.json", Audio197917_PlaylistManager::getStatus);
    }

    @Test
    public void shuffleAndRepeatCycleAndStayAcrossARestart() {
        ActivityController<Audio197917> controller = open();
        Audio197917 screen = controller.get();
        // Each tap on the repeat indicator moves one mode on and toasts it. From off the order is
        // current song, then all songs, and a third tap turns repeat off again.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Destroying the screen before reopening shows that both modes are kept by the service,
        // not by the activity.
        controller.pause().stop().destroy();

        screen = open().get();
        // The PopupMenu only supplies a Menu to fill, since the test has no action bar menu to
        // read.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListReopenedWithShuffleOnPlaysAShuffledOrder() {
        ActivityController<Audio197917> controller = open();
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        Playlist inListOrder = new Playlist.PlaylistExpander("list", "List").fromResources(app,
                R.array.Audio197917_track_files, R.array.Audio197917_track_titles,
                R.array.Audio197917_track_descriptions, R.array.Audio197917_track_types).build();
        // Each reopen plays a new random order, the list's own by a chance of 1 in 24; ten
        // reopens in a row all in list order come by chance once in 24^10.
        int reopens = 0;
        // The loop ends when the order differs or after ten reopens. ++reopens is evaluated only
        // while the order still matches; for example, three matching reopens followed by a
        // different one leave reopens at 3.
        do {
            controller.pause().stop().destroy();
            controller = open();
        } while (service.getPlaylist().hasSameOrder(inListOrder) && ++reopens < 10);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertFalse(service.getPlaylist().hasSameOrder(inListOrder));
    }

    @Test
    public void theTimeHoldsStillWhilePlayingAndBlinksWhilePaused() {
        Audio197917 screen = openAndPlay(2);
        View time = screen.findViewById(R.id.time_current);
        for (int i = 0; i < 3; i++) {
            // While playing, the time stays visible at each of three half-second steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        screens.click(screen, R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Paused, the time is hidden after 500 ms and shown again after another 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Audio197917 screen = openAndPlay(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to ", then the track title, a space and its uri.
        assertEquals("Listening to Remote Track " + AudioScreens.REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void previousWithNoPlaylistYetShowsAnError() {
        String title = app.getString(R.string.Audio197917_activity_title);
        // Opened through AppStart with no track tapped and no services run, so the player has no
        // playlist yet.
        Audio197917 screen = AppStart.open(title, Audio197917.class);
        screen.findViewById(R.id.prev).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsHome() {
        Audio197917 screen = AppStart.open(app.getString(R.string.Audio197917_activity_title), Audio197917.class);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up starts HomeActivity and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTitleLongerThanTheBarScrolls() {
        Audio197917 screen = openAndPlay(2);
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        // The host's window never reports itself visible; a device's does.
        title.onVisibilityAggregated(true);
        // Thirty repeats make the title far wider than the bar, so it has to scroll.
        title.setText("Remote Track ".repeat(30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Reads the TextView's internal marquee by reflection. A scroll above zero after two
        // seconds means the text moved.
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertTrue((float) ReflectionHelpers.callInstanceMethod(marquee, "getScroll") > 0);
    }
}
