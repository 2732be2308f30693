/*
 * Drives Audio276266 through two visits opened from the home list, with its AsyncTask work queued
 * on a paused executor so the track-info lookup runs only when the test releases it. On the first
 * visit an artist tag is attached to the bundled tone asset. The first track's info dialog must
 * then show its list title and description plus that tag, and closing the screen must leave the
 * playlist file in app storage. The second visit must produce exactly one manager broadcast,
 * PLAYLIST_LOADED, and show three tracks.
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

/** Audio276266 from the home list: an asset track's info, and the list its manager saves and loads. */
@RunWith(RobolectricTestRunner.class)
public class Audio276266Test {
    /**
     * Common start of every action the playlist manager broadcasts; the test strips it so only the
     * trailing names such as PLAYLIST_LOADED are compared.
     */
    private static final String BROADCAST = "com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.";

    /**
     * Builds the activity from the intent AppHost.tapOnHome gives for the screen's title and takes
     * it to the resumed state with setup(). It then calls AppHost.runServices, so the playlist
     * work is finished before the caller looks at anything.
     */
    private static ActivityController<Audio276266> open() throws Exception {
        ActivityController<Audio276266> controller = Robolectric.buildActivity(Audio276266.class,
                AppHost.tapOnHome(R.string.Audio276266_activity_title)).setup();
        AppHost.runServices();
        return controller;
    }

    @Test
    public void assetTrackInfoAndTheSavedListOnTheNextVisit() throws Exception {
        Application app = AppHost.start();
        PausedExecutorService lookups = new PausedExecutorService();
        // Installed before the activity exists, so every AsyncTask the screen starts waits in
        // lookups until runAll.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        ActivityController<Audio276266> first = open();
        // Robolectric reads no tags: give the asset's bytes (found by their place in the package) an artist.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = app.getAssets().openFd("Audio276266/playlist_757573_662530_276266/tone.ogg");
        // The key is built through the offset transform above, so a descriptor the app later opens
        // on the same asset maps to the same data source and sees this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tone.getFileDescriptor(),
                tone.getStartOffset(), tone.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        tone.close();

        Audio276236TrackInfoTest.askTrackInfo(first.get(), 0);
        // Runs the queued lookup on the test thread; AppHost.idle then lets its result reach the
        // main thread, so the latest dialog is the filled info dialog.
        lookups.runAll();
        AppHost.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Title and description come from the playlist entry; only the artist comes from the
        // injected tag.
        assertEquals("Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A three second 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        info.dismiss();
        // Drops the descriptor transform so later tests build data sources without it.
        DataSource.reset();

        first.pause().stop().destroy();
        AppHost.runServices();
        // The saved list must exist once the first visit is torn down and its services have run;
        // the broadcast history is cleared next so only the second visit is counted.
        assertTrue(app.getFileStreamPath("Audio276266_playlist.json").isFile());
        shadowOf(app).clearBroadcastIntents();

        Audio276266 again = open().get();
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(BROADCAST)) {
                sent.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        // Only one manager broadcast is allowed: the list is read from the file and nothing is
        // written back.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent);
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
        lookups.shutdownNow();
    }
}
