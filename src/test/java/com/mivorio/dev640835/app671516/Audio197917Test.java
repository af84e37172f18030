package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback jobs of Audio197917, each opened from the launcher's home screen. The test hands
 * the intents the screen starts to the playback service and the playlist manager, as the system
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197917Test {
    private static final String REMOTE = "http://localhost:8000/files/remote_track.wav";

    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), service.onBind(bind));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"tone_a.wav", "tone_b.wav"}) {
            try (AssetFileDescriptor descriptor = app.getAssets().openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength()), new ShadowMediaPlayer.MediaInfo(2000, 0));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    /** Opens the screen from the home screen; its playlist arrives once the manager has run. */
    private ActivityController<Audio197917> open() {
        String title = app.getString(R.string.Audio197917_activity_title);
        return AppStart.build(Audio197917.class, AppStart.tap(AppStart.home(), title)).setup();
    }

    /** Runs the service intents started meanwhile until none is left; returns the manager's actions. */
    private List<String> runServices() {
        List<String> actions = new ArrayList<String>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            if (className.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (className.equals(Audio197917_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio197917_PlaylistManager.class, intent).create().handleIntent();
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private static List<String> rowTitles(Audio197917 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private Audio197917 openAndPlay(int track) {
        Audio197917 screen = open().get();
        runServices();
        rowTitles(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track).performClick();
        runServices();
        return screen;
    }

    private static String text(Audio197917 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Audio197917 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensFromHomeWithTheTitlesOfItsArrays() {
        Audio197917 screen = open().get();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runServices().subList(0, 2));
        assertEquals(app.getString(R.string.Audio197917_activity_title), screen.getTitle().toString());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio197917_track_titles)), rowTitles(screen));
    }

    @Test
    public void tappingATrackPlaysItWithTitleTimesAndSeekBar() {
        Audio197917 screen = openAndPlay(2);
        assertTrue(service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals("Remote Track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("2:05", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(125000, seekBar.getMax());
        assertTrue(shows(screen, R.id.pause));
        assertFalse(shows(screen, R.id.play));
    }

    @Test
    public void playPauseStopPreviousAndNextActOnTheService() {
        Audio197917 screen = openAndPlay(0);
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        assertTrue(shows(screen, R.id.play));
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertTrue(shows(screen, R.id.pause));

        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Tone B", text(screen, R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shows(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleAndStayAcrossARestart() {
        ActivityController<Audio197917> controller = open();
        runServices();
        Audio197917 screen = controller.get();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        controller.pause().stop().destroy();

        screen = open().get();
        runServices();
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
    public void shareSendsWhatIsPlaying() {
        Audio197917 screen = openAndPlay(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWhichTheNextStartLoads() throws Exception {
        ActivityController<Audio197917> controller = open();
        runServices();
        File saved = new File(app.getFilesDir(), "Audio197917_playlist.json");
        assertTrue(saved.delete());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertEquals(Arrays.asList("EXPAND"), runServices());
        assertEquals(PlaylistStatus.SAVED, Audio197917_PlaylistManager.getStatus(app));
        assertTrue(saved.isFile());
        controller.pause().stop().destroy();
        runServices();

        Audio197917 screen = open().get();
        List<String> actions = runServices();
        assertEquals("LOAD", actions.get(0));
        assertFalse(actions.contains("EXPAND"));
        assertEquals(4, rowTitles(screen).size());
    }

    @Test
    public void previousWithNoPlaylistYetShowsAnError() {
        Audio197917 screen = open().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsHome() {
        Audio197917 screen = open().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTitleLongerThanTheBarScrolls() {
        Audio197917 screen = openAndPlay(2);
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        // The host's window never reports itself visible; a device's does.
        title.onVisibilityAggregated(true);
        title.setText("Remote Track ".repeat(30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertTrue((float) ReflectionHelpers.callInstanceMethod(marquee, "getScroll") > 0);
    }

    @Test
    public void aDividerIsDrawnAboveEachRowThatStartsAnotherTrackType() {
        Audio197917 screen = open().get();
        runServices();
        rowTitles(screen);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        final List<Integer> bottoms = new ArrayList<Integer>();
        recycler.getItemDecorationAt(0).onDraw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(RectF rect, Paint paint) {
                bottoms.add((int) rect.bottom);
            }
        }, recycler, null);
        // asset, asset, remote, stream
        assertEquals(Arrays.asList(recycler.getChildAt(2).getTop(), recycler.getChildAt(3).getTop()), bottoms);
    }

    @Test
    public void theRowIconTintFollowsTheCurrentTrack() {
        Audio197917 screen = openAndPlay(0);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ColorFilter current = new PorterDuffColorFilter(app.getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        assertEquals(current, ((ImageView) recycler.getChildAt(0).findViewById(android.R.id.icon)).getColorFilter());
        assertNotEquals(current, ((ImageView) recycler.getChildAt(1).findViewById(android.R.id.icon)).getColorFilter());

        screen.findViewById(R.id.next).performClick();
        runServices();
        rowTitles(screen);
        assertEquals(current, ((ImageView) recycler.getChildAt(1).findViewById(android.R.id.icon)).getColorFilter());
        assertNotEquals(current, ((ImageView) recycler.getChildAt(0).findViewById(android.R.id.icon)).getColorFilter());
    }
}
