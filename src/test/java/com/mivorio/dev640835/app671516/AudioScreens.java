/*
 * Stands in for the system around the audio screens. The constructor binds one AudioService and
 * one AudioCacheService, so that the screens' bindService calls reach these instances. It also
 * registers durations with the host MediaPlayer for every bundled .wav asset and for REMOTE.
 * Screens are opened through AudioStart's home-screen tap and laid out at a fixed size so their
 * rows exist. runServices then plays each started service in turn: AudioService on the bound
 * instance, other IntentServices built afresh from a parcelled copy, and the cache service only
 * recorded. The higher-level steps (controls, refresh, info, download) chain these and assume
 * services have been run after each tap.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Opens the audio screens from the home screen and plays the system's part around them: it
 * binds the playback and cache services, lets MediaPlayer play the bundled tracks (2 s each) and
 * the local server's remote file (125 s), and runs the services the screens start.
 */
final class AudioScreens {
    /**
     * The one remote URL the tests use. It is the key for the host player's media info, for the
     * cache's lookups and for the player's current item.
     */
    static final String REMOTE = "http://localhost:8000/files/remote_track.wav";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same AudioService instance both answers binds and receives onStartCommand in
     * runServices.
     */
    final AudioService player;
    /**
     * Not final, because bindCache replaces it with a new instance.
     */
    AudioCacheService cache;
    /** The host's side of the MediaPlayer the player made last. */
    ShadowMediaPlayer playing;

    /**
     * Services are bound before any screen opens, so the first bind from a screen finds them.
     */
    AudioScreens() throws IOException {
        player = bind(Robolectric.buildService(AudioService.class).create().get(), "audio.action.START");
        bindCache();
        // The transform makes an asset's key depend only on its offset. The descriptor opened here
        // and the one the player opens later then map to the same entry. It must be set before
        // addBundledTracks builds those keys.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        addBundledTracks("");
        // 125000 ms is the 125 s duration with no preparation delay; downloadAndPlay registers the
        // downloaded copy the same way.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(125000, 0));
        // Every new MediaPlayer overwrites playing, so it holds the shadow of the one made last,
        // which downloadAndPlay reads.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> playing = shadow);
    }

    private <T extends Service> T bind(T service, String action) {
        // The intent pairs the action suffix with the service class, which is how the host matches
        // the screen's bind request to this binder.
        Intent intent = new Intent("com.mivorio.dev640835.app671516." + action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
        // The instance is returned so the caller keeps the same object the binds will reach.
        return service;
    }

    /** Binds a new cache service, as the system creates one for the next bind once the last has ended. */
    void bindCache() {
        cache = bind(Robolectric.buildService(AudioCacheService.class).create().get(), "AudioCache.action.START");
    }

    /**
     * Walks the assets from folder, registering each .wav at 2000 ms; this is the "0:02" the
     * controls step expects.
     */
    private void addBundledTracks(String folder) throws IOException {
        for (String name : app.getAssets().list(folder)) {
            // At the root the path is the bare name; inside a folder it is "folder/name", and this
            // path is what openFd needs.
            String path = folder.isEmpty() ? name : folder + "/" + name;
            if (name.endsWith(".wav")) {
                try (AssetFileDescriptor descriptor = app.getAssets().openFd(path)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength()), new ShadowMediaPlayer.MediaInfo(2000, 0));
                }
            } else if (!name.contains(".")) {
                addBundledTracks(path);
            }
        }
    }

    /** Opens the screen with this title from the home screen and runs what it starts. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int titleResId) {
        // The controller is built for the intent that tapping this title on the home screen
        // yields, and setup() runs it through resume.
        ActivityController<T> controller = AppStart.build(screen,
                AppStart.tap(AppStart.home(), app.getString(titleResId))).setup();
        // Running services here lets the manager's first load or expand finish before the rows are
        // read.
        runServices();
        layOut(controller.get());
        return controller;
    }

    /** Lays the track list out, so its rows exist. */
    static RecyclerView layOut(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without an exact measure and layout the RecyclerView has no children, and rows(), tap()
        // and choose() would find none.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        return recycler;
    }

    /** The text of this view, or null while it is hidden. */
    static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Returning null for a hidden view lets callers tell "hidden" from "shown but empty" with
        // assertNull.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The titles the track list's rows show. */
    static List<String> rows(Activity screen) {
        RecyclerView recycler = layOut(screen);
        List<String> titles = new ArrayList<String>();
        // Only children laid out in the 1280-pixel height are listed, so rows below that are not
        // counted.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(text(recycler.getChildAt(i), android.R.id.text1));
        }
        return titles;
    }

    /** Taps a row of the track list. */
    void tap(Activity screen, int row) {
        layOut(screen).getChildAt(row).performClick();
        // A tap can start the player or the manager, so the services are run before the caller
        // checks the result.
        runServices();
    }

    /** Long-presses a row and selects the entry of this group from its context menu; runs nothing it starts. */
    static void choose(Activity screen, int row, int group) {
        // The menu is built by asking the row to fill it, as a long press would, without going
        // through the screen's view tree.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        layOut(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first entry of the group wins; entries are matched by group, not by item id.
            if (item.getGroupId() == group) {
                // Services are not run here, so callers can register media or start a server step
                // before the work proceeds.
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Reaching this point means the row's menu had no entry in that group.
        throw new AssertionError("No entry of group " + group);
    }

    /** Taps one of the screen's buttons. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    /**
     * Taps the row of the first track and plays it with the screen's controls: pause, play, next
     * to the second track (the row below), previous back to the first, and stop from the menu.
     */
    void controls(Activity screen, String first, String total, String second) {
        // The row is looked up by title, so the controls work whatever position the first track
        // holds.
        int row = rows(screen).indexOf(first);
        tap(screen, row);
        assertTrue(player.isPlaying());
        assertEquals(first, text(screen, R.id.track_title));
        // The total reads "0:02" because the bundled tracks are registered at 2000 ms.
        assertEquals(total, text(screen, R.id.time_total));
        assertTrue(shows(screen, R.id.pause));
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shows(screen, R.id.play));
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertTrue(shows(screen, R.id.pause));
        click(screen, R.id.next);
        assertEquals(second, text(screen, R.id.track_title));
        // The next track is the row below, because the player's playlist index follows the list's
        // row order.
        assertEquals(row + 1, player.getPlaylist().getCurrentIndex());
        click(screen, R.id.prev);
        assertEquals(first, text(screen, R.id.track_title));
        assertTrue(player.isPlaying());
        // Stop is a menu item rather than a button, so it is clicked through the activity's shadow
        // and the services are run by hand.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(player.isStopped());
        assertTrue(shows(screen, R.id.play));
    }

    /**
     * Refreshes the open screen: its manager expands the playlist and saves it to the file. The
     * next start from the home screen loads that file and doesn't expand, so a title changed in
     * the file shows.
     */
    <T extends Activity> void refreshSavesAndTheNextStartLoads(ActivityController<T> controller, int titleResId,
            String file, Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        Class<? extends Activity> screen = controller.get().getClass();
        // For Audio197930 this gives
        // "com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.", to which "EXPAND"
        // or "LOAD" is appended.
        String manager = "com.mivorio.dev640835.app671516." + screen.getSimpleName() + ".PlaylistManager.action.";
        File saved = new File(app.getFilesDir(), file);
        // Deleting first proves the open had saved the file, and lets isFile below prove that the
        // refresh wrote it again.
        assertTrue(saved.delete());
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The refresh must start exactly one service, the manager's EXPAND.
        assertEquals(Arrays.asList(manager + "EXPAND"), runServices());
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertTrue(saved.isFile());
        List<String> titles = rows(controller.get());
        // The screen is fully destroyed and its services drained, so the next start is a fresh
        // one.
        controller.pause().stop().destroy();
        runServices();

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The match includes the quotes, so only a whole JSON string value changes; if the second
        // title is "Tone B", "\"Tone B\"" becomes "\"Saved Tone\"".
        json = json.replace('"' + titles.get(1) + '"', "\"Saved Tone\"");
        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
        titles.set(1, "Saved Tone");
        Activity next = AppStart.open(app.getString(titleResId), screen);
        List<String> actions = runServices();
        assertEquals(manager + "LOAD", actions.get(0));
        assertFalse(actions.contains(manager + "EXPAND"));
        // The edited title showing proves the rows came from the file and were not expanded
        // afresh.
        assertEquals(titles, rows(next));
    }

    /**
     * Waits until the screen's track-info fetch has answered and its progress dialog (id 3) has
     * gone; returns the latest dialog, the info unless the fetch failed.
     */
    static Dialog info(Activity screen) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds. Sleeping lets the fetch run off the
        // main thread, and idling delivers its result.
        for (int i = 0; i < 500 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle lets the info dialog that follows the progress dialog's dismissal be
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        // When the fetch fails no info dialog shows, so the latest dialog is an older one and
        // callers check the toast instead.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Asks the info of the live stream (row 3) while its status page on the local server is
     * missing, reads, doesn't parse, and reads again: the first fails with a message, the second
     * shows the status, the third shows the track alone and is remembered, so the fourth shows
     * that at once, with no fetch.
     */
    void liveStreamInfo(Activity screen, Supplier<String> lastBad, Supplier<Object> task) throws Exception {
        // The server serves a fresh temporary folder, so each step controls the status page by
        // writing 7.html into it.
        File data = Files.createTempDirectory("status").toFile();
        Path page = new File(data, "7.html").toPath();
        Path good = new File("stubs/localserver/data/7.html").toPath();
        LocalServer server = new LocalServer(8000, data);
        server.start();
        try {
            // Step one: the folder has no 7.html, so the fetch fails.
            choose(screen, 3, 6);
            info(screen);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // A failed fetch records no bad page.
            assertNull(lastBad.get());

            // Step two: the stub's good page is copied in, so the status lines show.
            Files.copy(good, page);
            choose(screen, 3, 6);
            Dialog shown = info(screen);
            assertEquals("Live Stream\n\nStand-in Song", text(shown, R.id.title_text));
            // startsWith because more status lines follow the listener counts.
            assertTrue(text(shown, R.id.shoutcast_text).startsWith("Online\nListeners: 3 (5 unique)"));
            // The host prepares a managed dialog only when it creates it; a device, at each show.
            screen.removeDialog(2);

            // Step three: the page is read but is not a status page.
            Files.write(page, "Not a status page".getBytes());
            choose(screen, 3, 6);
            shown = info(screen);
            // The stream's URL is remembered as having a bad page.
            assertEquals("http://localhost:8000/stream", lastBad.get());
            assertTrue(shown.isShowing());
            assertEquals("Live Stream", text(shown, R.id.title_text));
            assertNull(text(shown, R.id.shoutcast_text));
            assertEquals("The local server's live stream.", text(shown, R.id.description_text));
            screen.removeDialog(2);

            // REPLACE_EXISTING is needed because step three left a page in place; the good page is
            // back, but the remembered URL should still win.
            Files.copy(good, page, StandardCopyOption.REPLACE_EXISTING);
            choose(screen, 3, 6);
            // No task right after the choice shows that no fetch started for a URL remembered as
            // bad.
            assertNull(task.get());
            // With no fetch there is no progress dialog, so info() returns at once with the
            // track-only dialog.
            shown = info(screen);
            assertEquals("Live Stream", text(shown, R.id.title_text));
            assertNull(text(shown, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    /**
     * Asks the info of a bundled track and of the remote file while the host's media reader gives
     * their tags: each shows its artist, album and, in the third place, the screen's third tag.
     * Then the reader fails on the remote file: the progress dialog closes and the track's own
     * title and description show.
     */
    void fileInfo(Activity screen, int bundledRow, int remoteRow, String thirdTag) throws Exception {
        // The remote file and two bundled assets are keyed the same way the constructor keys them,
        // so the reader's lookups match.
        List<DataSource> files = new ArrayList<DataSource>(Arrays.asList(DataSource.toDataSource(REMOTE)));
        for (String name : new String[] {"tone_a.wav", "tone_b.wav"}) {
            try (AssetFileDescriptor descriptor = app.getAssets().openFd(name)) {
                files.add(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()));
            }
        }
        for (DataSource file : files) {
            // Each file gets artist, album, year "1999" and genre "Tones", so thirdTag shows
            // whether the third field holds the year or the genre.
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
        }
        for (int row : new int[] {bundledRow, remoteRow}) {
            choose(screen, row, 6);
            Dialog shown = info(screen);
            // The third place is read from year_text whichever tag the screen puts there.
            assertEquals(Arrays.asList("An Artist", "An Album", thirdTag), Arrays.asList(text(shown, R.id.artist_text),
                    text(shown, R.id.album_text), text(shown, R.id.year_text)));
            // Removing dialog 2 makes the next show create it again, and so prepare it with the
            // new track.
            screen.removeDialog(2);
        }

        // Only the remote file now fails; the bundled entries stay as registered.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException("unreadable"));
        choose(screen, remoteRow, 6);
        Dialog shown = info(screen);
        // The expected title and description come from the row's own AudioItem through the
        // adapter.
        AudioItem remote = (AudioItem) ((TrackListAdapter) layOut(screen).getAdapter()).getItem(remoteRow);
        assertEquals(remote.title, text(shown, R.id.title_text));
        // The artist field is hidden when the reader has failed.
        assertNull(text(shown, R.id.artist_text));
        assertEquals(remote.description, text(shown, R.id.description_text));
    }

    /**
     * Asks the info of a bundled track (row 0) and recreates the screen while its progress dialog
     * shows. The new screen gets that dialog back before its playlist has loaded, as the system
     * restores a managed dialog (the host doesn't, so the step shows it), and shows the info.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> void infoAcrossARecreate(ActivityController<T> controller) throws Exception {
        // Row 0's info entry starts the fetch and shows the progress dialog that the recreate must
        // carry over.
        choose(controller.get(), 0, 6);
        Bundle saved = new Bundle();
        // The state is saved while the fetch is still running, then the old screen is taken fully
        // down.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // The new screen is built from the same intent and given the saved bundle at create and at
        // restore.
        ActivityController<T> next = Robolectric.buildActivity((Class<T>) controller.get().getClass(),
                controller.getIntent()).create(saved).start().restoreInstanceState(saved);
        // The dialog is shown before postCreate and resume, that is, before the playlist load
        // runs.
        next.get().showDialog(3);
        next.postCreate(saved).resume().visible();
        // Running services here loads the playlist; info() then waits for the fetch to answer.
        runServices();
        // The info's title must match row 0's title as the new screen lists it.
        assertEquals(rows(next.get()).get(0), text(info(next.get()), R.id.title_text));
    }

    /**
     * Downloads the remote track of this row through its context menu; the player then plays the
     * downloaded file, which the host's MediaPlayer knows as it knows the remote one.
     */
    void downloadAndPlay(Activity screen, int row) {
        // The group-11 entry starts the download; its services are not run yet.
        choose(screen, row, 11);
        // The downloaded file's path is known before the download, so its media info is registered
        // before the player can prepare it.
        DataSource downloaded = DataSource.toDataSource(cache.getPath(REMOTE));
        ShadowMediaPlayer.addMediaInfo(downloaded, new ShadowMediaPlayer.MediaInfo(125000, 0));
        runServices();
        assertTrue(cache.isCached(REMOTE));
        // The current item keeps the remote URI while the MediaPlayer's data source is the local
        // copy.
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertEquals(downloaded, playing.getDataSource());
        assertTrue(player.isPlaying());
        // Not streaming confirms playback comes from the downloaded file.
        assertFalse(player.isStreaming());
    }

    /** Runs the started services until the condition holds, for at most five seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls of 10 ms, plus the time the services take.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the services started meanwhile until none is left, each with its intent passed through
     * a parcel as the system does; returns their actions. The cache service is only bound.
     */
    @SuppressWarnings("unchecked")
    List<String> runServices() {
        List<String> actions = new ArrayList<String>();
        // Idling first lets start requests posted to the main looper be queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop runs until the queue is empty, so services started by other services are run
        // too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // An intent without an action is recorded by its class name.
            actions.add(intent.getAction() == null ? name : intent.getAction());
            if (name.equals(AudioService.class.getName())) {
                // The player gets the intent as sent, with start id 1, on the one bound instance.
                player.onStartCommand(intent, 0, 1);
            } else if (!name.equals(AudioCacheService.class.getName())) {
                try {
                    // Every other started service is taken to be an IntentService and built anew
                    // for each intent.
                    Class<IntentService> type = (Class<IntentService>) Class.forName(name);
                    // handleIntent runs the work synchronously on this thread before the next
                    // intent is read.
                    Robolectric.buildIntentService(type, parcelled(intent)).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /**
     * Writes the intent to a parcel and reads it back, so extras reach the service as unmarshalled
     * copies, as on a device.
     */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read must start from the beginning of what was written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the test's class loader, the app's own Parcelable extras could not be read from
        // the copy.
        copy.setExtrasClassLoader(AudioScreens.class.getClassLoader());
        return copy;
    }
}
