/*
 * Tests the track-info flow of the Audio276236 screen. A long-press on a row opens a context menu,
 * and choosing track info shows a progress dialog while a background lookup runs. The result
 * dialog shows the track's title, tags and description and, for a live stream, the status read
 * from its server's status page. Background tasks are held in a paused executor so each test
 * decides when the lookup runs, and AppHost.idle lets results reach the main thread. A stub server
 * counts status-page requests so tests can check that a cancelled lookup asks for nothing and that
 * a failed page is not asked for again; askTrackInfo is shared with the other track-info tests.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/** Track info on the first playlist screen: long-press a row, choose "Track info". */
@RunWith(RobolectricTestRunner.class)
public class Audio276236TrackInfoTest {

    private HttpServer stubs;
    /**
     * Requests made to /7.html; open registers the handler only once, so the count spans every
     * open in one test.
     */
    private int statusRequests;
    /** Track-info tasks wait here until the test lets them run, as a slow lookup would. */
    private final PausedExecutorService lookups = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Sends AsyncTask work to the paused executor so lookups wait until finishLookup runs
        // them.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
    }

    @After
    public void tearDown() {
        if (stubs != null) {
            stubs.stop(0);
        }
        // Drops lookups still waiting and clears the DataSource setup a test made, so neither
        // carries into the next test.
        lookups.shutdownNow();
        DataSource.reset();
    }

    private Audio276236 open(String status) throws Exception {
        // The server and its handler are created once per test; a later open, such as open(null),
        // reuses them and keeps the first status body.
        if (stubs == null) {
            stubs = AppHost.serveStubs(status);
            stubs.createContext("/7.html", exchange -> {
                statusRequests++;
                byte[] body = status.getBytes("UTF-8");
                // A body starting with <html> is served with 200 and anything else with 404, so
                // open("Not found") makes the status page fail.
                exchange.sendResponseHeaders(status.startsWith("<html>") ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        Audio276236 activity = Robolectric.buildActivity(Audio276236.class,
                AppHost.tapOnHome(R.string.Audio276236_activity_title)).setup().get();
        AppHost.runServices();
        return activity;
    }

    /** Long-presses the row and picks "Track info" from its context menu; returns the progress dialog. */
    static Dialog askTrackInfo(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Layout binds the rows so findViewHolderForAdapterPosition returns a holder for the
        // position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long-press shows the context menu as an AlertDialog; the loop clicks each entry
        // whose text matches the track-info label.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        // Runs main-thread work so the dialog opened by the click exists before it is returned.
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the lookup run and its result reach the screen; returns the dialog then on top. */
    private Dialog finishLookup() {
        // Runs the held lookups, then idles twice so work posted while the first idle runs also
        // finishes before the top dialog is read.
        lookups.runAll();
        AppHost.idle();
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertions tell an absent field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTitleDescriptionAndTags() throws Exception {
        Audio276236 activity = open("<html><body>7,1,21,100,5,128,Test Tone</body></html>");
        // Robolectric reads no tags: give the asset's bytes (found by their place in the package) some.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform names each data source by start offset, so metadata stored for this
        // descriptor's offset is found when the app opens the same asset.
        AssetFileDescriptor tone = activity.getAssets().openFd("Audio276236/playlist_757573_662530_276236/tone.ogg");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        tone.close();

        assertTrue(askTrackInfo(activity, 0) instanceof ProgressDialog);
        Dialog info = finishLookup();

        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        // No album and no stream status were given, so those fields stay hidden.
        assertEquals(null, text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A three second 440 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheStatusOfItsStatusPage() throws Exception {
        Audio276236 activity = open("<html><body>7,1,21,100,5,128,Test Tone</body></html>");
        askTrackInfo(activity, 2);
        Dialog info = finishLookup();

        // The title joins the stream's own title and the page's song with a blank line, using the
        // platform line separator.
        String newline = System.getProperty("line.separator");
        assertEquals("Live tone" + newline + newline + "Test Tone", text(info, R.id.title_text));
        // Status lines must appear in this order, one per line, each formatted from a value on the
        // status page.
        assertEquals(activity.getString(R.string.metadata_status_online) + newline
                + activity.getString(R.string.metadata_current_listeners, 7, 5) + newline
                + activity.getString(R.string.metadata_peak_listeners, 21) + newline
                + activity.getString(R.string.metadata_max_listeners, 100) + newline
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("The tone as a live stream", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.artist_text));
    }

    @Test
    public void backOnTheProgressDialogStopsTheLookup() throws Exception {
        Audio276236 activity = open("<html><body>7,1,21,100,5,128,Test Tone</body></html>");
        Dialog progress = askTrackInfo(activity, 2);
        // Back on the progress dialog cancels before the lookup runs, so finishLookup must bring
        // up no new dialog and the status page is never fetched.
        progress.onBackPressed();
        AppHost.idle();

        assertSame(progress, finishLookup());
        assertFalse(progress.isShowing());
        assertEquals(0, statusRequests);
    }

    @Test
    public void streamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // A 404 status page: the first lookup fetches it once and shows no status.
        Audio276236 activity = open("Not found");
        askTrackInfo(activity, 2);
        Dialog first = finishLookup();
        assertEquals(null, text(first, R.id.shoutcast_text));
        first.dismiss();

        // The second ask shows the info dialog without running any lookup and without a second
        // request, so the failed result was kept.
        Dialog second = askTrackInfo(activity, 2);
        assertEquals(1, statusRequests);
        assertTrue(second.isShowing());
        assertEquals("Live tone", text(second, R.id.title_text));
        assertEquals(null, text(second, R.id.shoutcast_text));
    }

    @Test
    public void missingAssetShowsOnlyTitleAndDescription() throws Exception {
        Audio276236 activity = open("<html><body>7,1,21,100,5,128,Test Tone</body></html>");
        // The saved playlist now names an asset file the package lacks; the screen opens it anew.
        File saved = activity.getFileStreamPath("Audio276236_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Points the first saved track at an asset the package does not have; the next open loads
        // this edited list.
        Files.write(saved.toPath(), json.replaceFirst("tone\\.ogg", "missing.ogg").getBytes("UTF-8"));
        // open(null) reuses the running server, so a null status is never served.
        activity = open(null);

        askTrackInfo(activity, 0);
        Dialog info = finishLookup();

        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("A three second 440 Hz tone", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void theInfoDialogSurvivesRotation() throws Exception {
        // This test builds its own controller so it can recreate it.
        stubs = AppHost.serveStubs("7,1,21,100,5,128,Test Tone");
        ActivityController<Audio276236> controller = Robolectric.buildActivity(Audio276236.class,
                AppHost.tapOnHome(R.string.Audio276236_activity_title)).setup();
        AppHost.runServices();
        askTrackInfo(controller.get(), 0);
        finishLookup();

        // recreate rebuilds the activity as a configuration change would; the dialog found
        // afterwards must still show the same track's info.
        controller.recreate();
        AppHost.runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("A three second 440 Hz tone", text(info, R.id.description_text));
    }
}
