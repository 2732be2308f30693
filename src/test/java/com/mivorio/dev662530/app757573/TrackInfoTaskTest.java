/*
 * Tests TrackInfoFetchTask against a local HTTP server that serves a stream's status page. Tags
 * read by AssetTrackInfoTask come from MediaMetadataRetriever shadow data. The fetch task's
 * listener appends each result or error to one shared list in arrival order. Each task runs to
 * completion with get(), and the main looper is then idled so its callback is delivered.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Holds the server from the latest serve call; stopServer closes whichever one is left after
     * each test.
     */
    private HttpServer server;
    /**
     * Holds LoadResult objects and "html code" error strings, in the order the listener receives
     * them.
     */
    private final List<Object> reported = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the given status page at /7.html; returns the stream URL on that server. */
    private String serve(final int status, final String page) throws Exception {
        // Port 0 lets the system pick a free port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler; the task is given the /stream URL and must still get this
        // page from the same server.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private <R> void run(AsyncTask<String, Void, R> task, String url) throws Exception {
        // get() waits for the background work, and idling then runs the result callback on the
        // main looper.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final AudioLoader.Listener streamListener = new AudioLoader.Listener() {
        @Override
        public void onResult(LoadResult result) {
            reported.add(result);
        }

        @Override
        public void onError(String html, int code) {
            // Recorded as the first argument, a space and the code, e.g. the stream URL followed
            // by " -1".
            reported.add(html + " " + code);
        }
    };

    @Test
    public void liveStreamStatusComesFromItsStatusPage() throws Exception {
        // The body's fields map in order to current 12, online 1, peak 30, max 100, unique 9 and
        // bitrate 128. The title keeps its own comma, so everything after the sixth comma is the
        // song title.
        String stream = serve(200, "<html><body>12,1,30,100,9,128,Night Jazz, Part 2</body></html>");
        run(new TrackInfoFetchTask(streamListener), stream);

        assertEquals(1, reported.size());
        LoadResult result = (LoadResult) reported.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Night Jazz, Part 2", result.getSongTitle());
    }

    @Test
    public void badStatusPageIsReportedThenAnEmptyResult() throws Exception {
        // A 200 page with no field list must report -1, and a 404 must report -3; each case is
        // followed by the empty result.
        String[][] cases = {{"200", "<html><body>Welcome</body></html>", "-1"}, {"404", "Not found", "-3"}};
        for (String[] c : cases) {
            reported.clear();
            String stream = serve(Integer.parseInt(c[0]), c[1]);
            run(new TrackInfoFetchTask(streamListener), stream);
            // Stopped at once, because the next case's serve call replaces the field.
            server.stop(0);

            assertEquals(stream + " " + c[2], reported.get(0));
            // assertSame requires the shared empty instance, not an equal copy.
            assertSame(LoadResult.empty(), reported.get(1));
        }
    }

    private AssetFileDescriptor descriptor() throws Exception {
        // A temporary file of 64 zero bytes serves only as a descriptor for the shadow to fail on.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private TrackInfo readAsset(AssetFileDescriptor file) throws Exception {
        // Seeded with a non-null TrackInfo, so a null returned here shows the callback really
        // delivered null.
        final TrackInfo[] delivered = {new TrackInfo()};
        new AssetTrackInfoTask(trackInfo -> delivered[0] = trackInfo).execute(file).get();
        shadowOf(Looper.getMainLooper()).idle();
        return delivered[0];
    }

    @Test
    public void assetTrackTagsAreRead() throws Exception {
        // As the activities open an asset track: playlist folder + "/" + file.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio276236/playlist_757573_662530_276236/tone.ogg");
        // Built from the same descriptor, offset and length the task uses, so the registered
        // metadata matches its data source.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        TrackInfo info = readAsset(file);

        assertEquals("The Band", info.artist);
        assertEquals("1999", info.year);
        // No album was registered, so that tag comes back null.
        assertNull(info.album);
    }

    @Test
    public void unreadableAssetGivesNoTags() throws Exception {
        AssetFileDescriptor file = descriptor();
        // The registered exception makes the retriever throw for this source, and the task must
        // then deliver null instead of a TrackInfo.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                new IllegalArgumentException("not a media file"));

        assertNull(readAsset(file));
    }
}
