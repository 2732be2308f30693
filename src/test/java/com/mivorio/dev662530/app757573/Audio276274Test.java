/*
 * Follows Audio276274 through a first and a second visit and checks its playlist manager's
 * broadcasts each time. Both visits go through open, which clears the broadcast history, creates
 * the activity, runs its services and returns the manager's action names in the order they were
 * sent. The first visit must expand the bundled list and save it. Between visits, tags keyed to
 * the tone asset fill the track-info dialog. The executor and DataSource are reset in tearDown
 * after each test.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio276274: an asset track's info, and its playlist kept by its manager for the next visit. */
@RunWith(RobolectricTestRunner.class)
public class Audio276274Test {
    private static final String BROADCAST = "com.mivorio.dev662530.app757573.Audio276274.PlaylistManager.broadcast.";

    /**
     * Kept as a field so tearDown can shut it down after the test, whether or not the test passed.
     */
    private final PausedExecutorService lookups = new PausedExecutorService();

    @After
    public void tearDown() {
        lookups.shutdownNow();
        DataSource.reset();
    }

    /** Opens the screen from home and returns the manager's broadcasts it caused. */
    private static List<String> open(Application app, ActivityController<Audio276274> controller) throws Exception {
        // Clearing first limits the returned list to what this setup and the services it started
        // broadcast.
        shadowOf(app).clearBroadcastIntents();
        // The controller comes in built but not yet created; setup() takes it to the resumed
        // state.
        controller.setup();
        AppHost.runServices();
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(BROADCAST)) {
                actions.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        return actions;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoAndThePlaylistSavedForTheNextVisit() throws Exception {
        Application app = AppHost.start();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        ActivityController<Audio276274> first = Robolectric.buildActivity(Audio276274.class,
                AppHost.tapOnHome(R.string.Audio276274_activity_title));
        // No saved file yet: the manager reports NOT_LOADED, expands the bundled entries and
        // saves, in exactly that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), open(app, first));
        Audio276274 activity = first.get();
        assertTrue(activity.getFileStreamPath("Audio276274_playlist.json").isFile());

        // Robolectric reads no tags: give the asset's bytes (found by their place in the package) some.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = activity.getAssets().openFd("Audio276274/playlist_757573_662530_276274/tone.ogg");
        // A single key, derived from the asset's descriptor, offset and length, carries both the
        // artist and genre tags.
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Drone");
        tone.close();
        // A ProgressDialog comes first because the lookup waits on the paused executor until
        // runAll.
        assertTrue(Audio276236TrackInfoTest.askTrackInfo(activity, 0) instanceof ProgressDialog);
        lookups.runAll();
        AppHost.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Drone", text(info, R.id.genre_text));
        // The path field shows the asset's file name.
        assertEquals("tone.ogg", text(info, R.id.path_text));
        // Unlike Audio276272 and Audio276266, the description must be hidden here.
        assertEquals(null, text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.album_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        info.dismiss();
        // No services are run after teardown here; the next open runs them after its own setup.
        first.pause().stop().destroy();

        ActivityController<Audio276274> second = Robolectric.buildActivity(Audio276274.class,
                AppHost.tapOnHome(R.string.Audio276274_activity_title));
        // Second visit: the file is read (LOADED) and the list is written back (SAVED).
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), open(app, second));
        // The reloaded list holds the same three entries.
        assertEquals(3, ((RecyclerView) second.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
