/*
 * Opens Audio276277 from home twice, without injecting any tags. The second track's info dialog
 * must show the title and description from the playlist entry. Closing the first visit must leave
 * the saved list file, and the second visit must show three tracks with PLAYLIST_LOADED as the
 * only broadcast.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio276277 from home: an asset track's info, and its list kept in the manager's file for the next visit. */
@RunWith(RobolectricTestRunner.class)
public class Audio276277Test {

    /**
     * Builds from the home intent, takes the activity to resumed and runs its services before
     * returning the controller.
     */
    private static ActivityController<Audio276277> open() throws Exception {
        ActivityController<Audio276277> controller = Robolectric.buildActivity(Audio276277.class,
                AppHost.tapOnHome(R.string.Audio276277_activity_title)).setup();
        AppHost.runServices();
        return controller;
    }

    @Test
    public void assetTrackInfoAndTheSavedListOnTheNextVisit() throws Exception {
        Application app = AppHost.start();
        PausedExecutorService lookups = new PausedExecutorService();
        // Set before opening, so the lookup started by askTrackInfo waits until runAll.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        ActivityController<Audio276277> first = open();

        // Index 1 asks for the second playlist entry.
        Audio276236TrackInfoTest.askTrackInfo(first.get(), 1);
        lookups.runAll();
        AppHost.idle();
        // A second idle pass also runs any main-thread work posted during the first, before the
        // latest dialog is read.
        AppHost.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone again", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Both texts come from the playlist entry, since no tags were registered.
        assertEquals("The same tone as a second track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        info.dismiss();

        first.pause().stop().destroy();
        AppHost.runServices();
        assertTrue(app.getFileStreamPath("Audio276277_playlist.json").isFile());
        // Cleared so the loop below sees only the second visit.
        shadowOf(app).clearBroadcastIntents();

        Audio276277 second = open().get();
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Nothing is filtered out here, so the equality below also requires that the app sent
            // no other broadcast of any action during the second visit.
            broadcasts.add(intent.getAction().replace("com.mivorio.dev662530.app757573.Audio276277.PlaylistManager.broadcast.", ""));
        }
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
