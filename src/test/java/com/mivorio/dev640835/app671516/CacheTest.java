package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev640835.app671516.CacheItem.CacheState;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.mivorio.dev640835.app671516.";
    private static final String TRACK = "http://localhost:8000/files/remote_track.wav";

    private LocalServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private final List<CacheState> states = new ArrayList<CacheState>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(8000, new File("stubs/localserver/data"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.setStatusListener((fromUri, newState) -> states.add(newState));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsRemoteTrackIntoCacheDirectory() {
        download(TRACK);
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
        File file = new File(cache.getPath(TRACK));
        assertEquals(new File(cache.getDirectory()), file.getParentFile());
        assertEquals(new File("stubs/localserver/data/files/remote_track.wav").length(), file.length());
        assertTrue(cache.isCached(TRACK));
        assertEquals(1, sent("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesCachedFile() {
        download(TRACK);
        File file = new File(cache.getPath(TRACK));
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TRACK))
                .startCommand(0, 2);
        await(() -> sent("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
        assertEquals(CacheState.READY, cache.getState(TRACK));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // The live stream never ends, so the download runs until it is cancelled.
        String stream = "http://localhost:8000/stream";
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Intent downloadIntent = startDownload(stream);
        Thread worker = new Thread(() -> downloader.onHandleIntent(downloadIntent));
        worker.start();
        await(() -> cache.getState(stream) == CacheState.DOWNLOADING);
        cache.cancelDownload(stream);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        worker.join(10000);
        // The downloader's own thread gets the cancel request as well.
        Thread.sleep(100);
        idle();
        assertFalse(worker.isAlive());
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.CANCELLED), states);
        assertEquals(0, sent("AudioCache.broadcast.ERROR"));
        assertEquals(0, new File(cache.getDirectory()).list().length);
    }

    @Test
    public void unacceptableTypeOrNoConnectionEndsInErrorAndNoFile() {
        download("http://localhost:8000/7.html");
        download("http://localhost:1/files/remote_track.wav");
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.ERROR,
                CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.ERROR), states);
        assertEquals(2, sent("AudioCache.broadcast.ERROR"));
        assertEquals(0, new File(cache.getDirectory()).list().length);

        // With no network the download doesn't start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(TRACK, false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsSavedOnDestroyAndLoadedWhenBound() {
        cache.playFile("Audio197917_cache.dat");
        run(AudioCacheLoader.class);
        // Nothing saved yet: the records load empty.
        assertEquals(1, sent("AudioCache.broadcast.LOADED"));
        assertFalse(cache.contains(TRACK));
        cache.setPath(TRACK, "/cache/audio/track.wav");
        cache.setDownloaded(TRACK, true);
        cache.setState(TRACK, CacheState.DOWNLOADED);
        cache.setPosition(TRACK, 1500);
        controller.destroy();
        run(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("Audio197917_cache.dat").exists());

        AudioCacheService again = Robolectric.setupService(AudioCacheService.class);
        again.playFile("Audio197917_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(again.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, again.getState(TRACK));
        assertEquals("/cache/audio/track.wav", again.getPath(TRACK));
        assertEquals(1500, again.getItem(TRACK).position);
    }

    /**
     * Sends the DOWNLOAD action, as a screen does, and returns the downloader intent it starts.
     */
    private Intent startDownload(String uri) {
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri))
                .startCommand(0, 1);
        return nextStarted(FileDownloader.class);
    }

    private void download(String uri) {
        Robolectric.buildIntentService(FileDownloader.class, startDownload(uri)).create().handleIntent();
        idle();
    }

    private void run(Class<? extends IntentService> service) {
        Robolectric.buildIntentService(service, nextStarted(service)).create().handleIntent();
        idle();
    }

    /**
     * The next intent a service was started with, passed through a parcel as the system does.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(getClass().getClassLoader());
        return copy;
    }

    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + action).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
