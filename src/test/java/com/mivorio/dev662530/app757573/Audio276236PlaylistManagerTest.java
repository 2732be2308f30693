package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives the manager of Audio276236; its feed URL (127.0.0.1:8765) is served here from stubs/feed.xml. */
@RunWith(RobolectricTestRunner.class)
public class Audio276236PlaylistManagerTest {
    /**
     * Action and broadcast names are the manager's prefix plus a verb, while extras use the shared
     * PlaylistManager prefix without the screen's name.
     */
    private static final String ACTION = "com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev662530.app757573.PlaylistManager.extra.";
    private static final String FILE = "Audio276236_playlist.json";

    private Application app;
    private Audio276236_PlaylistManager manager;
    private HttpServer feed;
    /**
     * The server's thread counts this down when the feed is requested, so the test knows the
     * expand is under way.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    /**
     * Releases a held reply; tearDown counts it down too, so a held server thread does not wait
     * out its 10 s.
     */
    private final CountDownLatch feedReleased = new CountDownLatch(1);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildIntentService(Audio276236_PlaylistManager.class).create().get();
        // The current playlist is static, so it is cleared before each test to keep one test's
        // playlist out of the next.
        Audio276236_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Tests that never start a feed leave it null.
        if (feed != null) {
            feedReleased.countDown();
            feed.stop(0);
        }
    }

    private void startFeed(final boolean hold) throws Exception {
        // This binds without the retries of AppHost.serveStubs, so the port must be free.
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        feed.createContext("/feed.xml", exchange -> {
            feedRequested.countDown();
            try {
                if (hold) {
                    // With hold set, the reply waits up to 10 s for feedReleased, and a timeout or
                    // an interrupt still sends the feed.
                    feedReleased.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = Files.readAllBytes(Paths.get("stubs/feed.xml"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feed.start();
    }

    private Intent expandIntent() {
        // A current playlist is set first for EXPAND to add to. The four arrays describe the fixed
        // tracks, and SAVE_AFTER_EXPANDING chains a save to FILE.
        Audio276236_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio276236/list", "Tones").build());
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio276236_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio276236_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio276236_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio276236_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent lastBroadcast() {
        // Robolectric records every broadcast sent, and the newest one is the manager's final
        // report.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private String storedStatus() {
        return Audio276236_PlaylistManager.getStatus(app).name();
    }

    @Test
    public void expandAddsTheFeedEpisodesAndSaves() throws Exception {
        startFeed(false);
        manager.onHandleIntent(expandIntent());

        Playlist playlist = Audio276236_PlaylistManager.getCurrentPlaylist();
        // The fixed tracks come first, so the first feed episode sits at index 3 and the second at
        // index 4, five tracks in all.
        assertEquals(5, playlist.size());
        assertEquals("Episode 1", playlist.getItem(3).title);
        assertEquals("http://127.0.0.1:8765/episode2.ogg", playlist.getUri(4));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals("SAVED", storedStatus());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void loadWithinADayServesTheSavedFile() {
        Playlist saved = new Playlist.PlaylistExpander("Audio276236/list", "Tones")
                .expand(new String[]{"tone.ogg"}, new String[]{"Tone"}, new String[]{""}, new String[]{"asset"}).build();
        Audio276236_PlaylistManager.setCurrentPlaylist(saved);
        // SAVE writes the current playlist to FILE. Clearing it afterwards shows that the LOAD
        // below reads the file rather than the copy in memory.
        manager.onHandleIntent(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Audio276236_PlaylistManager.setCurrentPlaylist(null);

        // Read right after saving, the file is well within a day old, so it loads as FRESH.
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals("FRESH", storedStatus());
        Playlist loaded = Audio276236_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved) && loaded.hasSameOrder(saved));
    }

    @Test
    public void expandWithTheFeedDownIsAnError() {
        // No feed server is started here, so the download fails.
        manager.onHandleIntent(expandIntent());

        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", storedStatus());
    }

    @Test
    public void aSavedFileThatIsNotAPlaylistIsALoadError() throws Exception {
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", storedStatus());
    }

    @Test
    public void loadWithoutANameOrFileIsNotLoaded() {
        // Without FILENAME the manager answers with the generic ERROR action, while a name with no
        // file behind it gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        manager.onHandleIntent(new Intent(ACTION + "LOAD"));
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        startFeed(true);
        final Intent expand = expandIntent();
        // The expand runs on its own thread, so this thread can send CANCEL while the feed reply
        // is held.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));

        // CANCEL goes through onStartCommand, which the test expects to act at once rather than
        // queue behind the running expand.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
        // Releasing the feed lets the worker go on and notice the cancel.
        feedReleased.countDown();
        // The 10 s limit keeps a stuck worker from hanging the test.
        worker.join(10000);

        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() {
        // A CANCEL with nothing running is expected to carry over to the next EXPAND, which then
        // sends exactly one broadcast and stores CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        int before = shadowOf(app).getBroadcastIntents().size();
        manager.onHandleIntent(expandIntent());

        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
