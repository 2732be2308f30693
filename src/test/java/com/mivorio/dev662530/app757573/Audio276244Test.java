package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tone choir screen, opened from the home list as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio276244Test {

    private HttpServer stubs;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        stubs = AppHost.serveStubs("7,1,21,100,5,128,Test Tone");
    }

    @After
    public void tearDown() {
        stubs.stop(0);
    }

    private static Audio276244 open() throws Exception {
        Audio276244 activity = Robolectric.buildActivity(Audio276244.class,
                AppHost.tapOnHome(R.string.Audio276244_activity_title)).setup().get();
        AppHost.runServices();
        return activity;
    }

    @Test
    public void trackInfoOfAnAssetThatIsNotShippedJustClosesTheProgressDialog() throws Exception {
        // The service already plays this list, saved when it named an asset that is gone.
        Playlist saved = new Playlist.PlaylistExpander("Audio276244/playlist_757573_662530_276244", "Tone choir")
                .expand(new String[]{"gone.ogg"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"})
                .build();
        AppHost.audio.setPlaylist(saved);
        Audio276244 activity = open();

        // Group 6 is "Track info" in the row's context menu; the item id is the row.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 0, 0, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        AppHost.idle();
        // Robolectric's removeDialog drops the managed dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
