/*
 * Checks track info on Audio276265, whose context-menu listeners are its own, using the row helper
 * from Audio276236TrackInfoTest. setUp holds background tasks in a paused executor, starts the
 * stubs with a status page that answers 200 but carries no status, and opens the screen. trackInfo
 * then asks for a row's info, runs the held lookup and idles until the result dialog is on top.
 * One test gives the asset tags and expects them shown; the other asks about a stream twice and
 * expects only one status request.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info through the listeners nested in Audio276265 (its own, unlike its siblings'): an
 * asset's tags, and a stream whose server answers with no status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio276265TrackInfoTest {

    private final PausedExecutorService lookups = new PausedExecutorService();
    private HttpServer stubs;
    private int statusRequests;
    private Audio276265 activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        stubs = AppHost.serveStubs("");
        // The status page answers 200 with a body that holds no status, and each request is
        // counted.
        stubs.createContext("/7.html", exchange -> {
            statusRequests++;
            byte[] body = "<html><body>No status here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        activity = Robolectric.buildActivity(Audio276265.class,
                AppHost.tapOnHome(R.string.Audio276265_activity_title)).setup().get();
        AppHost.runServices();
    }

    @After
    public void tearDown() {
        stubs.stop(0);
        lookups.shutdownNow();
        DataSource.reset();
    }

    private Dialog trackInfo(int position) {
        Audio276236TrackInfoTest.askTrackInfo(activity, position);
        // Runs the lookup at once and idles twice, so callers get the result dialog rather than
        // the progress one.
        lookups.runAll();
        AppHost.idle();
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Robolectric reads no tags: give the asset's bytes (found by their place in the package) some.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Through the transform above, metadata stored under this descriptor's start offset is
        // what the retriever returns when the app reads the asset.
        AssetFileDescriptor tone = activity.getAssets().openFd("Audio276265/playlist_757573_662530_276265/tone.ogg");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        tone.close();

        Dialog info = trackInfo(1);

        assertEquals("Tone again", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        // No year was added, so that field stays hidden.
        assertEquals(null, text(info, R.id.year_text));
        assertEquals("The same tone as a second track", text(info, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        Dialog first = trackInfo(2);
        assertEquals("Live tone", text(first, R.id.title_text));
        assertEquals(null, text(first, R.id.shoutcast_text));
        first.dismiss();

        Dialog second = trackInfo(2);
        // One request across two asks shows the first answer was kept and the page was not fetched
        // again.
        assertEquals(1, statusRequests);
        assertTrue(second.isShowing());
        assertEquals("Live tone", text(second, R.id.title_text));
    }
}
