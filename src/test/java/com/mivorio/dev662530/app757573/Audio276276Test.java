/*
 * Checks Audio276276 across two visits, with AsyncTask lookups held on a paused executor. The
 * first visit must save the playlist file. Artist and genre tags keyed to the bundled tone asset
 * must then appear in the first track's info dialog, next to its title and file name, with the
 * album hidden. After the first activity is destroyed, a fresh one must show three tracks. Its
 * manager must broadcast PLAYLIST_LOADED and then PLAYLIST_SAVED. The executor and DataSource are
 * reset in finally.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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

/** Audio276276 from the home list: an asset track's info, and its playlist kept for the next visit. */
@RunWith(RobolectricTestRunner.class)
public class Audio276276Test {

    /**
     * Returns null for any view that is not VISIBLE, so the asserts can tell a hidden field from
     * an empty one.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndTheSavedListIsLoadedOnTheNextVisit() throws Exception {
        Application app = AppHost.start();
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // Cleanup sits in finally so a failed assertion still resets the executor and the
        // descriptor transform.
        try {
            ActivityController<Audio276276> first = Robolectric.buildActivity(Audio276276.class,
                    AppHost.tapOnHome(R.string.Audio276276_activity_title)).setup();
            AppHost.runServices();
            // Checked while the first activity is still open: setup plus its services already
            // wrote the file.
            assertTrue(app.getFileStreamPath("Audio276276_playlist.json").isFile());

            // Robolectric reads no tags: give the asset's bytes (found by their place in the package) some.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            AssetFileDescriptor tone = app.getAssets().openFd("Audio276276/playlist_757573_662530_276276/tone.ogg");
            // The key comes from the asset's descriptor, start offset and length, read through the
            // transform above.
            DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Drone");
            tone.close();
            // The returned dialog is not needed; the info dialog is fetched after the lookup
            // completes.
            Audio276236TrackInfoTest.askTrackInfo(first.get(), 0);
            lookups.runAll();
            AppHost.idle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Tone", text(info, R.id.title_text));
            assertEquals("The Band", text(info, R.id.artist_text));
            // No album tag was given, so the field must be hidden.
            assertEquals(null, text(info, R.id.album_text));
            assertEquals("Drone", text(info, R.id.genre_text));
            // The path field holds the asset's file name.
            assertEquals("tone.ogg", text(info, R.id.path_text));
            info.dismiss();
            first.pause().stop().destroy();
            // Running services after teardown lets the first visit's pending work finish before
            // the history is cleared.
            AppHost.runServices();

            // Cleared so only broadcasts from the second visit are collected.
            shadowOf(app).clearBroadcastIntents();
            Audio276276 second = Robolectric.buildActivity(Audio276276.class,
                    AppHost.tapOnHome(R.string.Audio276276_activity_title)).setup().get();
            AppHost.runServices();
            assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
            // The prefix matches only the manager's broadcast actions.
            String prefix = "com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.";
            List<String> broadcasts = new ArrayList<>();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getAction().startsWith(prefix)) {
                    broadcasts.add(intent.getAction().substring(prefix.length()));
                }
            }
            // The saved list is loaded and then saved again, in that order.
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        } finally {
            lookups.shutdownNow();
            DataSource.reset();
        }
    }
}
