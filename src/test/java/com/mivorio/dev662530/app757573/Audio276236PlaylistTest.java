/*
 * Drives the Audio276236 screen through Robolectric to check how its playlist is kept on disk,
 * rebuilt on refresh and handled when no feed server answers. Each test opens the screen as a tap
 * on home would, then runs the app's services so the playlist work finishes before it asserts.
 * Results are read back from the list's adapter, the refresh menu item and the broadcasts the
 * application recorded. The shared action prefix is stripped from those broadcasts so tests
 * compare short action names.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The feed-backed list of Audio276236 as a user meets it: kept between visits, refreshed, feed down. */
@RunWith(RobolectricTestRunner.class)
public class Audio276236PlaylistTest {
    /**
     * Action prefix the tests expect on the playlist manager's broadcasts; broadcasts() strips it
     * so tests compare suffixes such as PLAYLIST_LOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev662530.app757573.Audio276236.PlaylistManager.broadcast.";

    private Application app;
    /**
     * Stub feed server, or null when a test runs with no feed or has already stopped it, which is
     * why tearDown checks it first.
     */
    private HttpServer stubs;

    @Before
    public void setUp() {
        app = AppHost.start();
    }

    @After
    public void tearDown() {
        if (stubs != null) {
            stubs.stop(0);
        }
    }

    private static ActivityController<Audio276236> open() throws Exception {
        ActivityController<Audio276236> controller = Robolectric.buildActivity(Audio276236.class,
                AppHost.tapOnHome(R.string.Audio276236_activity_title)).setup();
        // Runs queued services after setup so the playlist load or feed fetch has finished before
        // the caller asserts.
        AppHost.runServices();
        return controller;
    }

    private static RecyclerView.Adapter<?> rows(Audio276236 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private static MenuItem refreshItem(Audio276236 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // replace removes the prefix wherever it occurs, so an action without the prefix is
            // kept whole.
            actions.add(intent.getAction().replace(BROADCAST, ""));
        }
        return actions;
    }

    @Test
    public void returningWithinADayLoadsTheSavedListWithoutTheFeed() throws Exception {
        // The first visit fetches the feed and saves the list. The server is then stopped and
        // nulled so the second open has no feed, and earlier broadcasts are cleared so only the
        // second visit's are compared.
        stubs = AppHost.serveStubs("");
        open().pause().stop().destroy();
        AppHost.runServices();
        stubs.stop(0);
        stubs = null;
        shadowOf(app).clearBroadcastIntents();

        Audio276236 activity = open().get();

        assertEquals(5, rows(activity).getItemCount());
        // Exactly loaded then saved, with no other action, shows the rows came from the saved file
        // rather than the feed.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheListIsRebuiltAndSaved() throws Exception {
        stubs = AppHost.serveStubs("");
        Audio276236 activity = open().get();
        PlaylistAdapter adapter = (PlaylistAdapter) rows(activity);
        AudioItem before = adapter.getItem(3);
        File saved = activity.getFileStreamPath("Audio276236_playlist.json");
        // Deleting the saved file first means its return after refresh proves the rebuilt list was
        // written again.
        assertTrue(saved.delete());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The expanded action view is the spinner: it must show before services run and collapse
        // once they have.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        AppHost.runServices();

        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(5, adapter.getItemCount());
        // A different object at position 3 shows the rows were rebuilt rather than kept.
        assertNotSame(before, adapter.getItem(3));
        assertEquals("Episode 1", adapter.getItem(3).title);
        assertTrue(saved.isFile());
    }

    @Test
    public void feedDownOnFirstOpenStopsTheSpinnerAndKeepsTheList() throws Exception {
        // No stub server is started in this test, so the feed request fails.
        Audio276236 activity = open().get();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BROADCAST + "ERROR", last.getAction());
        assertEquals("ERROR_EXPANDING", last.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS"));
        assertFalse(refreshItem(activity).isActionViewExpanded());
        // The list is left with no adapter when the first load fails.
        assertNull(rows(activity));
    }
}
