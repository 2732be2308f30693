package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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

/** The tone reel screen, opened from the home list as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio276253Test {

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

    private static Audio276253 open() throws Exception {
        Audio276253 activity = Robolectric.buildActivity(Audio276253.class,
                AppHost.tapOnHome(R.string.Audio276253_activity_title)).setup().get();
        AppHost.runServices();
        return activity;
    }

    @Test
    public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
        Audio276253 activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio276253_activity_title), toolbar.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = activity.getResources().getStringArray(R.array.Audio276253_track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.runServices();
        assertEquals(AudioService.PlaybackState.Playing, AppHost.audio.getPlaybackState());
        assertEquals(titles[0], AppHost.audio.getNowPlayingText());
        assertEquals(titles[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetThatIsNotShippedOnlyClosesTheProgressDialog() throws Exception {
        // The service already plays this list, saved when it named an asset that is gone.
        Playlist saved = new Playlist.PlaylistExpander("Audio276253/playlist_757573_662530_276253", "Tone reel")
                .expand(new String[]{"gone.ogg"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"})
                .build();
        AppHost.audio.setPlaylist(saved);
        Audio276253 activity = open();
        ShadowToast.reset();

        // Group 6 is "Track info" in the row's context menu; the item id is the row.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 0, 0, R.string.audio_context_menu_track_info));
        AppHost.idle();
        // The progress dialog is removed (Robolectric only forgets it); neither an info dialog nor
        // a toast follows.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(ShadowToast.getLatestToast());
    }
}
