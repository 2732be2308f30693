/*
 * Opens every Audio screen on the home list except Audio276236 from a home-list tap. Each screen
 * is built from the tapped intent and checked for its not-exported receivers, its toolbar title
 * and its track rows. Tapping the first row must start playback, and the live track's info dialog
 * must show the stub's song title. One stub server and one paused AsyncTask executor serve every
 * screen in turn, and both are shut down in the finally block.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/**
 * Every playlist screen on the home list with a fixed track list (all but Audio276236, which has
 * tests of its own), opened from the home list as a user would: its tracks, a tapped track
 * playing, and the live stream's track info; its receivers are not exported.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    /**
     * Looks up a resource id by its name, so each screen's resources can be built from the screen
     * name; getIdentifier returns 0 when no such resource exists.
     */
    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @Test
    public void eachOpensFromHomePlaysTheTappedTrackAndShowsTrackInfo() throws Exception {
        Context app = AppHost.start();
        PausedExecutorService lookups = new PausedExecutorService();
        // AsyncTask work now waits in this executor until runAll, so the track-info lookup runs
        // only after askTrackInfo has queued it.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // Stub status line in the comma format TrackInfoTaskTest parses; its last field, "Test
        // Tone", is the song title expected in the dialog.
        HttpServer stubs = AppHost.serveStubs("7,1,21,100,5,128,Test Tone");
        try {
        for (String screen : app.getResources().getStringArray(R.array.menu_000_screens)) {
            // Entries that are not Audio screens are skipped, and so is Audio276236.
            if (!screen.startsWith("Audio") || screen.equals("Audio276236")) {
                continue;
            }
            Intent tapped = AppHost.tapOnHome(id(app, screen + "_activity_title", "string"));
            // The screen name doubles as the activity's simple class name, for example package +
            // ".Audio123".
            assertEquals(app.getPackageName() + "." + screen, tapped.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(Class.forName(tapped.getComponent().getClassName())
                    .asSubclass(Activity.class), tapped).setup().get();
            AppHost.runServices();
            // The screen's receivers take the app's own broadcasts only, not another app's.
            int receivers = 0;
            for (ShadowApplication.Wrapper receiver : shadowOf((Application) app).getRegisteredReceivers()) {
                // Only receivers registered from this activity count, since the application still
                // records those from screens opened earlier in the loop.
                if (receiver.context == activity.getBaseContext()) {
                    assertTrue(screen, (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                    receivers++;
                }
            }
            assertTrue(screen, receivers > 0);
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            assertEquals(screen, app.getString(id(app, screen + "_activity_title", "string")), toolbar.getTitle().toString());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Measuring and laying out the list creates its view holders; without it,
            // findViewHolderForAdapterPosition below would find none to click.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            String[] titles = app.getResources().getStringArray(id(app, screen + "_track_titles", "array"));
            assertEquals(screen, titles.length, list.getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(screen, titles[i], ((PlaylistAdapter) list.getAdapter()).getItem(i).title);
            }

            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            AppHost.runServices();
            assertEquals(screen, AudioService.PlaybackState.Playing, AppHost.audio.getPlaybackState());
            assertEquals(screen, titles[0], AppHost.audio.getCurrentItem().title);
            assertTrue(screen, ((TextView) activity.findViewById(R.id.track_title)).getText().toString().contains(titles[0]));

            // Index of the first "live" entry in the screen's track types; each screen needs one,
            // because titles[live] below would throw on -1.
            int live = Arrays.asList(app.getResources().getStringArray(id(app, screen + "_track_types", "array"))).indexOf("live");
            Audio276236TrackInfoTest.askTrackInfo(activity, live);
            lookups.runAll();
            // Idled twice so that work queued during the first pass also runs before the dialog is
            // read.
            AppHost.idle();
            AppHost.idle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(screen, info.isShowing());
            String newline = System.getProperty("line.separator");
            // Expected text is the live track's title, a blank line, then the stub's song title,
            // joined with the platform line separator.
            assertEquals(screen, titles[live] + newline + newline + "Test Tone",
                    ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            info.dismiss();
        }
        } finally {
            // Stops at once with no grace delay, and shutdownNow drops any lookups still queued.
            stubs.stop(0);
            lookups.shutdownNow();
        }
    }
}
