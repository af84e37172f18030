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
import android.content.Context;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/**
 * The track-info and ringtone entries of Audio197917's track context menu, opened from the home
 * screen. The test runs the services the screen starts, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197917MenuTest {
    private static final int TONE_A = 0;
    private static final int LIVE_STREAM = 3;
    private static final int TRACK_INFO = 6;

    private AudioScreens screens;
    private Application app;

    @Before
    public void setUp() throws Exception {
        screens = new AudioScreens();
        app = screens.app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        setCanWriteSettings(true);
    }

    private void setCanWriteSettings(boolean canWrite) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Audio197917 open() {
        return screens.open(Audio197917.class, R.string.Audio197917_activity_title).get();
    }

    @Test
    public void liveStreamInfoShowsItsServersStatus() throws Exception {
        LocalServer server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        try {
            Audio197917 screen = open();
            AudioScreens.choose(screen, LIVE_STREAM, TRACK_INFO);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = AudioScreens.info(screen);
            assertEquals("Live Stream\n\nStand-in Song", AudioScreens.text(info, R.id.title_text));
            assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                    AudioScreens.text(info, R.id.shoutcast_text));
            assertEquals("The local server's live stream.", AudioScreens.text(info, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStatusPageThatDoesNotParseIsRememberedAndNotFetchedAgain() throws Exception {
        Audio197917 screen = open();
        screens.liveStreamInfo(screen, () -> screen.lastBadHtml, () -> screen.infoTask);
    }

    @Test
    public void anAssetTrackShowsItsTitleAndDescription() throws Exception {
        Audio197917 screen = open();
        AudioScreens.choose(screen, TONE_A, TRACK_INFO);
        Dialog info = AudioScreens.info(screen);
        assertEquals("Tone A", AudioScreens.text(info, R.id.title_text));
        assertNull(AudioScreens.text(info, R.id.shoutcast_text));
        assertEquals("A two-second tone at 440 Hz, bundled with the app.", AudioScreens.text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The fetch waits to run until the dialog is cancelled.
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        Audio197917 screen = open();
        AudioScreens.choose(screen, LIVE_STREAM, TRACK_INFO);
        BaseInfoTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(screen).getDialogById(3));
        fetches.runAll();
        AudioScreens.info(screen);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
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
            AudioScreens.choose(screen, TONE_A, group);
            screens.runServices();
            assertDefaultSoundIsToneA(types[group - 1]);
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirstAndTheFlowResumes() throws Exception {
        setCanWriteSettings(false);
        Audio197917 screen = open();
        AudioScreens.choose(screen, TONE_A, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        screens.runServices();
        assertDefaultSoundIsToneA(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aLiveStreamOrNoExternalStorageIsRefused() {
        Audio197917 screen = open();
        AudioScreens.choose(screen, LIVE_STREAM, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AudioScreens.choose(screen, TONE_A, 1);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
