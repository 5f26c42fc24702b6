package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache service driven by intents and bound calls; the services it starts are run here as the
 * system would run them, and their broadcasts delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String APP = "com.mivorio.dev627071.app635327.";
    private static final String EXTRA = APP + "extra.";
    /**
     * The address under which LocalServer serves src/main/assets/Audio164310/gong.wav.
     */
    private static final String GONG = "http://127.0.0.1:8627/Audio164310/gong.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        // Mounted storage is set before the service is created, so it holds for every step that
        // follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        server.close();
    }

    private void runStartedServices() {
        // The loop ends when the queue is empty. Services started while an intent is handled join
        // the queue and are run by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("FileDownloader")) {
                FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
                // An intent with an action goes through onStartCommand, the path the cancel in
                // aDownloadCanBeCancelled takes. An intent without an action is run directly by
                // onHandleIntent, as the worker thread would run it.
                if (intent.getAction() != null) {
                    downloader.onStartCommand(intent, 0, 1);
                } else {
                    downloader.onHandleIntent(intent);
                }
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.endsWith("AudioCacheLoader")) {
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void command(String action, String uri) {
        cache.onStartCommand(new Intent(APP + "AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        runStartedServices();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(APP + "AudioCache.broadcast.")) {
                // Keeps the text after the last dot, so an action ending
                // ".AudioCache.broadcast.DOWNLOADED" is listed as "DOWNLOADED".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private Intent last(String broadcast) {
        // Returns the most recent broadcast with exactly that action, or null when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(APP + "AudioCache.broadcast." + broadcast)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void downloadStoresTheFileAndMarksItCached() throws Exception {
        command("DOWNLOAD", GONG);
        assertTrue(broadcasts().containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(GONG));
        assertTrue(cache.isCached(GONG));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio164310/gong.wav")),
                Files.readAllBytes(Paths.get(cache.getPath(GONG))));

        // A second DOWNLOAD of a cached file sends ALREADY_IN_CACHE with the same FROM_URI. The
        // status then reads READY instead of DOWNLOADED.
        command("DOWNLOAD", GONG);
        assertEquals(GONG, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(GONG));
    }

    @Test
    public void aPageOrAMissingFileIsAnError() {
        // LocalServer labels 7.html as text/html, and the error message names that type.
        // missing.wav gets a 404 from the server, and that code appears in the message.
        command("DOWNLOAD", "http://127.0.0.1:8627/7.html");
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        command("DOWNLOAD", "http://127.0.0.1:8627/missing.wav");
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals("http://127.0.0.1:8627/missing.wav", last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus("http://127.0.0.1:8627/missing.wav"));
        // A failed download leaves no file at the path the cache gives for that address.
        assertFalse(new File(cache.getPath("http://127.0.0.1:8627/missing.wav")).exists());
    }

    @Test
    public void aDownloadCanBeCancelled() {
        // The status is set to DOWNLOADING by hand. The download intent is then taken off the
        // queue, so the cancel is handled first and the download runs only afterwards.
        cache.download(GONG, false, true);
        cache.setStatus(GONG, CacheItem.CacheState.DOWNLOADING);
        Intent download = shadowOf(app).getNextStartedService();
        cache.cancelDownload(GONG);
        runStartedServices();
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(GONG));
        assertFalse(new File(cache.getPath(GONG)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheTrackReady() throws Exception {
        command("DOWNLOAD", GONG);
        String path = cache.getPath(GONG);
        // Each AsyncTask now runs at once on the calling thread, so work the delete hands to one
        // finishes inside command(). The idle that follows delivers what it posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        command("DELETE", GONG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(GONG));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(GONG));
    }

    @Test
    public void aSavedCacheLoadsIntoAFreshServiceAndSwitchingSavesTheOldOne() {
        // Switching to Audio164311 saves the current cache, which holds GONG with priority 7, and
        // loads the other file, which does not contain GONG.
        cache.switchCache("Audio164310_cache.dat");
        runStartedServices();
        command("DOWNLOAD", GONG);
        cache.setPriority(GONG, 7);
        cache.switchCache("Audio164311_cache.dat");
        runStartedServices();
        assertTrue(broadcasts().containsAll(List.of("SAVED", "LOADED")));
        assertFalse(cache.contains(GONG));

        // A new service instance gets GONG, its priority 7 and the same path only by loading
        // Audio164310_cache.dat.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent(APP + "AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "Audio164310_cache.dat"), 0, 1);
        runStartedServices();
        assertTrue(fresh.isCached(GONG));
        assertEquals(7, fresh.getItem(GONG).priority);
        assertEquals(cache.createPath(GONG), fresh.getPath(GONG));
    }
}
