/*
 * Exercises AudioCacheService against a local HTTP server: download, a repeated download, delete,
 * and a saved cache read back by a second instance. The service is driven through onStartCommand.
 * Each test runs by hand the work service it starts, because Robolectric only records started
 * services, and then idles the main looper to deliver replies. Outcomes are read from the app's
 * broadcast history and from the service's status and path methods.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private LocalHttpServer server;
    private Application app;
    private AudioCacheService service;
    /**
     * The address of the tone file on the local server, the one URI every request carries.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttpServer();
        url = server.url("/tone.mp3");
        app = RuntimeEnvironment.getApplication();
        // Created but never started through the controller; each test calls onStartCommand itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(AudioCacheService target, String action) {
        // Flags 0 and startId 1; the FROM_URI extra names the file to act on.
        target.onStartCommand(new Intent(action).putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", url), 0, 1);
    }

    /** Runs the service the cache service started, as the system would, and delivers its replies. */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        // Robolectric records started services instead of running them, so this takes the next one
        // recorded for the app. The class is loaded by its component name, and handleIntent runs
        // the work on the test thread.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        // Idling delivers the replies the work service posted to the main thread, such as the
        // FILE_DOWNLOADED broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks through every broadcast sent since the test began; nothing clears that list, so an
     * action from an earlier step also counts.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void download() throws Exception {
        start(service, AudioCacheService.ACTION_DOWNLOAD);
        runStartedService();
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        download();
        assertTrue(sent(AudioCacheService.FILE_DOWNLOADING));
        assertTrue(sent(AudioCacheService.FILE_DOWNLOADED));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        // The cached file must be exactly 4096 bytes, the size the test expects the server to
        // send.
        assertEquals(4096, new File(service.getFilePath(url)).length());
    }

    @Test
    public void downloadOfACachedFileUsesNoNetwork() throws Exception {
        download();
        start(service, AudioCacheService.ACTION_DOWNLOAD);
        assertTrue(sent(AudioCacheService.ALREADY_IN_CACHE));
        // runStartedService already took the service recorded for the first download, so any
        // service found now would come from the second request.
        assertNull(shadowOf(app).getNextStartedService());
        // The server saw only the first download's request.
        assertEquals(1, server.hits.get());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download();
        File file = new File(service.getFilePath(url));
        start(service, AudioCacheService.ACTION_DELETE);
        // FileDeleter deletes on a background thread and replies on the main looper.
        for (int i = 0; i < 200 && !sent(AudioCacheService.CACHE_DELETED); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(sent(AudioCacheService.CACHE_DELETED));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsBackInAnotherService() throws Exception {
        download();
        // startId 2 follows the download's command.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
        runStartedService();
        assertTrue(sent(AudioCacheService.CACHE_SAVED));

        // A fresh instance starts with no cache entries, so isCached can only be true if the saved
        // cache was loaded.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        runStartedService();
        assertTrue(sent(AudioCacheService.CACHE_LOADED));
        assertTrue(other.isCached(url));
        // The loaded entry points at the same file the first service downloaded.
        assertEquals(service.getFilePath(url), other.getFilePath(url));
    }
}
