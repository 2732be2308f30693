/*
 * Walks Audio276260 from home twice. The first visit asks for the second row's track info through
 * the shared askTrackInfo helper and leaves the playlist saved. The second visit must load that
 * saved list with three rows. Lookups are held in a paused executor so the test decides when they
 * run, and the finally block shuts that executor down even when an assertion fails.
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

/** Audio276260 from home: an asset track's info, and the list its manager saved loaded on the next visit. */
@RunWith(RobolectricTestRunner.class)
public class Audio276260Test {
    /**
     * Only broadcasts carrying this prefix are counted, so other broadcasts the app sends do not
     * affect the comparison.
     */
    private static final String BROADCAST = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.";

    private static ActivityController<Audio276260> open() throws Exception {
        ActivityController<Audio276260> controller = Robolectric.buildActivity(Audio276260.class,
                AppHost.tapOnHome(R.string.Audio276260_activity_title)).setup();
        AppHost.runServices();
        return controller;
    }

    @Test
    public void assetTrackInfoAndTheSavedListOnTheNextVisit() throws Exception {
        Application app = AppHost.start();
        PausedExecutorService lookups = new PausedExecutorService();
        // Set before the screen opens so the lookup that askTrackInfo starts waits until runAll.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        try {
            ActivityController<Audio276260> first = open();
            Audio276236TrackInfoTest.askTrackInfo(first.get(), 1);
            lookups.runAll();
            AppHost.idle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Tone again", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("The same tone as a second track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            info.dismiss();
            assertTrue(first.get().getFileStreamPath("Audio276260_playlist.json").isFile());
            first.pause().stop().destroy();
            AppHost.runServices();
            // Broadcasts from the first visit and its teardown are dropped so only the second
            // visit's are compared.
            shadowOf(app).clearBroadcastIntents();

            Audio276260 second = open().get();

            assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
            List<String> managerBroadcasts = new ArrayList<>();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getAction().startsWith(BROADCAST)) {
                    managerBroadcasts.add(intent.getAction().substring(BROADCAST.length()));
                }
            }
            // Exactly loaded then saved shows the second visit's rows came from the file the first
            // visit wrote.
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts);
        } finally {
            lookups.shutdownNow();
        }
    }
}
