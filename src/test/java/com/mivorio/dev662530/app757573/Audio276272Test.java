/*
 * Checks that Audio276272's playlist manager keeps its list between visits and that the track-info
 * dialog reads tags from the bundled asset. The first visit builds and saves the list, because no
 * file exists yet. The second visit must broadcast PLAYLIST_LOADED and then PLAYLIST_SAVED and
 * show three tracks. Artist and genre tags are then keyed to the tone asset, and a lookup held on
 * a paused executor fills the info dialog. Hidden fields read as null.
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

/** Audio276272: its list kept by its playlist manager between visits, and an asset's track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio276272Test {
    private static final String BROADCAST = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.broadcast.";

    private static ActivityController<Audio276272> open() throws Exception {
        ActivityController<Audio276272> controller = Robolectric.buildActivity(Audio276272.class,
                AppHost.tapOnHome(R.string.Audio276272_activity_title)).setup();
        AppHost.runServices();
        return controller;
    }

    /**
     * Gives the view's text only when it is VISIBLE and null for GONE or INVISIBLE, so a null
     * expectation means the dialog hid the field rather than showing it empty.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void secondVisitLoadsTheSavedListAndAnAssetShowsItsTags() throws Exception {
        Application app = AppHost.start();
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // The finally block shuts down the executor and resets DataSource even when an assertion
        // fails, so neither leaks into later tests.
        try {
            // First visit: there is no saved file, so the manager builds the list and saves it.
            ActivityController<Audio276272> first = open();
            // The file must already exist while the first activity is still open, right after its
            // services ran.
            assertTrue(first.get().getFileStreamPath("Audio276272_playlist.json").isFile());
            first.pause().stop().destroy();
            AppHost.runServices();
            // Cleared so the list built below holds only broadcasts caused by the second visit.
            shadowOf(app).clearBroadcastIntents();

            Audio276272 activity = open().get();
            List<String> managerBroadcasts = new ArrayList<>();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getAction().startsWith(BROADCAST)) {
                    managerBroadcasts.add(intent.getAction().substring(BROADCAST.length()));
                }
            }
            // Order matters: the manager loads the saved list and then writes it back again on
            // this visit.
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts);
            assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

            // Robolectric reads no tags: give the asset's bytes (found by their place in the package) some.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            AssetFileDescriptor tone = activity.getAssets().openFd("Audio276272/playlist_757573_662530_276272/tone.ogg");
            // One data source from the descriptor, start offset and length serves as the key for
            // both tags below.
            DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tones");
            tone.close();

            // askTrackInfo returns the first dialog shown; a ProgressDialog here shows the lookup
            // is still waiting on the paused executor.
            assertTrue(Audio276236TrackInfoTest.askTrackInfo(activity, 0) instanceof ProgressDialog);
            // runAll runs the lookup, and idle then posts its result so the info dialog becomes
            // the latest dialog.
            lookups.runAll();
            AppHost.idle();
            Dialog info = ShadowDialog.getLatestDialog();

            assertEquals("Tone", text(info, R.id.title_text));
            assertEquals("The Band", text(info, R.id.artist_text));
            // No album tag was given, so that field must be hidden.
            assertEquals(null, text(info, R.id.album_text));
            assertEquals("Test tones", text(info, R.id.genre_text));
            // Shoutcast stays hidden for an asset track.
            assertEquals(null, text(info, R.id.shoutcast_text));
            // The description comes from the playlist entry, not from the tags.
            assertEquals("A three second 440 Hz tone", text(info, R.id.description_text));
        } finally {
            lookups.shutdownNow();
            DataSource.reset();
        }
    }
}
