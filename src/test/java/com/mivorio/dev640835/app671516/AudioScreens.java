package com.mivorio.dev640835.app671516;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the audio screens from the home screen and plays the system's part around them: it
 * binds the playback and cache services, lets MediaPlayer play the bundled tracks (2 s each) and
 * the local server's remote file (125 s), and runs the services the screens start.
 */
final class AudioScreens {
    static final String REMOTE = "http://localhost:8000/files/remote_track.wav";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;

    AudioScreens() throws IOException {
        player = bind(Robolectric.buildService(AudioService.class).create().get(), "audio.action.START");
        cache = bind(Robolectric.buildService(AudioCacheService.class).create().get(), "AudioCache.action.START");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        addBundledTracks("");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    private <T extends Service> T bind(T service, String action) {
        Intent intent = new Intent("com.mivorio.dev640835.app671516." + action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
        return service;
    }

    private void addBundledTracks(String folder) throws IOException {
        for (String name : app.getAssets().list(folder)) {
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
        ActivityController<T> controller = AppStart.build(screen,
                AppStart.tap(AppStart.home(), app.getString(titleResId))).setup();
        runServices();
        layOut(controller.get());
        return controller;
    }

    /** Lays the track list out, so its rows exist. */
    static RecyclerView layOut(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        return recycler;
    }

    /** Taps a row of the track list. */
    void tap(Activity screen, int row) {
        layOut(screen).getChildAt(row).performClick();
        runServices();
    }

    /** Long-presses a row and selects the entry of this group from its context menu. */
    void choose(Activity screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        layOut(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                runServices();
                return;
            }
        }
        throw new AssertionError("No entry of group " + group);
    }

    /**
     * Runs the services started meanwhile until none is left, each with its intent passed through
     * a parcel as the system does; returns their actions. The cache service is only bound.
     */
    @SuppressWarnings("unchecked")
    List<String> runServices() {
        List<String> actions = new ArrayList<String>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            actions.add(intent.getAction() == null ? name : intent.getAction());
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (!name.equals(AudioCacheService.class.getName())) {
                try {
                    Class<IntentService> type = (Class<IntentService>) Class.forName(name);
                    Robolectric.buildIntentService(type, parcelled(intent)).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(AudioScreens.class.getClassLoader());
        return copy;
    }
}
