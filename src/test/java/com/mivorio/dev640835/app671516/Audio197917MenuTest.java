package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The track-info and ringtone entries of Audio197917's track context menu, opened from the home
 * screen. The test runs the services the screen starts, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197917MenuTest {
    private static final int TONE_A = 0;
    private static final int LIVE_STREAM = 3;
    private static final int TRACK_INFO = 6;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class),
                service.onBind(bind));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        setCanWriteSettings(true);
    }

    private void setCanWriteSettings(boolean canWrite) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the screen from the home screen and runs its playlist manager. */
    private Audio197917 open() {
        String title = app.getString(R.string.Audio197917_activity_title);
        Audio197917 screen = AppStart.build(Audio197917.class, AppStart.tap(AppStart.home(), title)).setup().get();
        runServices();
        return screen;
    }

    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            if (className.equals(Audio197917_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio197917_PlaylistManager.class, intent).create().handleIntent();
            } else if (className.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Long-presses the row: its context menu, as the track list builds it, gives the entry of this group. */
    private static void choose(Audio197917 screen, int row, int group) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No entry of group " + group);
    }

    /** Waits for the screen's track-info task, then runs what it posted. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamInfoShowsItsServersStatus() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            Audio197917 screen = open();
            choose(screen, LIVE_STREAM, TRACK_INFO);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            finish(screen.infoTask);
            assertNull(shadowOf(screen).getDialogById(3));
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Live Stream\n\nStand-in Song", text(info, R.id.title_text));
            assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals("The local server's live stream.", text(info, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStatusPageThatDoesNotParseIsRememberedAndNotFetchedAgain() throws Exception {
        File data = Files.createTempDirectory("status").toFile();
        LocalServer server = new LocalServer(8000, data);
        server.start();
        try {
            Audio197917 screen = open();
            // No page at all fails and is not remembered.
            choose(screen, LIVE_STREAM, TRACK_INFO);
            finish(screen.infoTask);
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(screen.lastBadHtml);

            Files.write(new File(data, "7.html").toPath(), "Not a status page".getBytes());
            choose(screen, LIVE_STREAM, TRACK_INFO);
            finish(screen.infoTask);
            assertEquals("http://localhost:8000/stream", screen.lastBadHtml);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Live Stream", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("The local server's live stream.", text(info, R.id.description_text));
            info.dismiss();

            // The next time the info shows at once, even though the page now reads.
            Files.copy(new File("stubs/localserver/data/7.html").toPath(), new File(data, "7.html").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            choose(screen, LIVE_STREAM, TRACK_INFO);
            assertNull(screen.infoTask);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(screen).getDialogById(3));
            info = ShadowDialog.getLatestDialog();
            assertEquals("Live Stream", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anAssetTrackShowsItsTitleAndDescription() throws Exception {
        Audio197917 screen = open();
        choose(screen, TONE_A, TRACK_INFO);
        finish(screen.infoTask);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A two-second tone at 440 Hz, bundled with the app.", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The fetch waits to run until the dialog is cancelled.
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        Audio197917 screen = open();
        choose(screen, LIVE_STREAM, TRACK_INFO);
        BaseInfoTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        fetches.runAll();
        finish(task);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private void assertDefaultSoundIsToneA(int type) throws Exception {
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type));
                InputStream tone = app.getAssets().open("tone_a.wav")) {
            assertArrayEquals(tone.readAllBytes(), sound.readAllBytes());
        }
    }

    @Test
    public void eachSoundEntrySetsThatDefaultSound() throws Exception {
        Audio197917 screen = open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            choose(screen, TONE_A, group);
            runServices();
            assertDefaultSoundIsToneA(types[group - 1]);
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirstAndTheFlowResumes() throws Exception {
        setCanWriteSettings(false);
        Audio197917 screen = open();
        choose(screen, TONE_A, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        runServices();
        assertDefaultSoundIsToneA(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aLiveStreamOrNoExternalStorageIsRefused() {
        Audio197917 screen = open();
        choose(screen, LIVE_STREAM, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, TONE_A, 1);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
