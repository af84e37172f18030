package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.mivorio.dev640835.app671516.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listenLikeTheAudioScreens() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem track, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", track);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() throws IOException {
        // The test tone is served as the asset tones/tone.wav, the way a playlist folder holds it.
        byte[] tone = getClass().getResourceAsStream("/tones/tone.wav").readAllBytes();
        File assets = File.createTempFile("tones", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(assets))) {
            zip.putNextEntry(new ZipEntry("assets/tones/tone.wav"));
            zip.write(tone);
        }
        app.getAssets().addAssetPath(assets.getPath());
        AudioItem track = new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET);

        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            setSound(track, "tones", type);
            assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), results);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (InputStream saved = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(tone, saved.readAllBytes());
            }
            results.clear();
        }
    }

    @Test
    public void unreadableTrackEndsInError() {
        setSound(new AudioItem("/missing/tone.wav", "Missing", "", AudioItem.TrackType.FILE), null,
                RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList(PREFIX + "ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
