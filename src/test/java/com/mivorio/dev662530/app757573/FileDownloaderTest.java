/*
 * Runs the FileDownloader intent service against a LocalHttpServer on the loopback interface and
 * checks the broadcasts it sends back and the files it leaves in the cache directory. Before each
 * test a fresh server starts and a receiver for the downloaded, cancelled and error actions is
 * registered that appends every reply to a shared list. Each test builds a request intent, runs
 * the service and reads the newest reply or all of them. After each test the server stops, which
 * also releases any slow response still waiting.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private LocalHttpServer server;
    private Application app;
    private File dir;
    /**
     * Filled by the receiver on the main looper; tests idle that looper before reading it.
     */
    private final List<Intent> replies = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        app = RuntimeEnvironment.getApplication();
        dir = app.getCacheDir();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // replies sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each request names the source URL, the target directory and text/html as an unacceptable
     * MIME type.
     */
    private Intent request(String path) {
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, dir.getPath())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Collections.singletonList("text/html")));
    }

    /**
     * Runs one intent synchronously on the test thread, idles the main looper so queued broadcasts
     * reach the receiver, and returns the newest reply; it throws if no reply has arrived.
     */
    private Intent handle(Intent intent) {
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1);
    }

    @Test
    public void downloadsIntoTheGivenDirectory() {
        Intent reply = handle(request("/tone.mp3"));
        assertEquals(FileDownloader.ACTION_DOWNLOADED, reply.getAction());
        // The file is expected to be named after the URL's last path segment and to hold the 4096
        // bytes the server sends for a path outside /slow/.
        assertEquals(new File(dir, "tone.mp3").getPath(), reply.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(4096, new File(dir, "tone.mp3").length());
    }

    @Test
    public void missingUriOrUnacceptableTypeIsAnError() {
        Intent noUri = request("/tone.mp3");
        noUri.removeExtra(FileDownloader.EXTRA_FROM_URI);
        Intent reply = handle(noUri);
        assertEquals(FileDownloader.ACTION_ERROR, reply.getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters), reply.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // The server labels .html paths text/html, which is on the unacceptable list, so an error
        // is expected and no page.html may be left behind.
        reply = handle(request("/page.html"));
        assertEquals(FileDownloader.ACTION_ERROR, reply.getAction());
        assertEquals("Unacceptable content-type.", reply.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(new File(dir, "page.html").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Intent download = request("/slow/tone.mp3");
        // Started through onStartCommand rather than handleIntent, so the download runs on the
        // service's worker thread and this thread stays free to send the cancel.
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        service.onStartCommand(download, 0, 1);
        // Waits until the server has flushed the first 4096 bytes, so the cancel lands in the
        // middle of the download.
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));
        service.onStartCommand(new Intent("com.mivorio.dev662530.app757573.FileDownloader.action.CANCEL")
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow/tone.mp3")), 0, 2);
        // Frees the blocked server handler so the response can finish and the worker can act on
        // the cancel.
        server.resume.countDown();
        // The download stops on the service's worker thread and then reports CANCELLED once more.
        for (int i = 0; i < 400 && replies.size() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(FileDownloader.ACTION_CANCELLED, replies.get(0).getAction());
        assertEquals(FileDownloader.ACTION_CANCELLED, replies.get(1).getAction());
        // A cancelled download must not leave a partial file behind.
        assertFalse(new File(dir, "tone.mp3").exists());
    }
}
