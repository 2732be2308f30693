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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tone nook screen, opened from the home list as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio276290Test {

    @Test
    public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
        AppHost.start();
        Audio276290 activity = Robolectric.buildActivity(Audio276290.class,
                AppHost.tapOnHome(R.string.Audio276290_activity_title)).setup().get();
        AppHost.runServices();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio276290_activity_title), toolbar.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] titles = activity.getResources().getStringArray(R.array.Audio276290_track_titles);
        assertEquals(3, list.getAdapter().getItemCount());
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
    public void trackInfoOfAnAssetThatIsNotShippedJustClosesTheProgressDialog() throws Exception {
        AppHost.start();
        // The service already plays this list, saved when it named an asset that is gone.
        Playlist saved = new Playlist.PlaylistExpander("Audio276290/playlist_757573_662530_276290", "Tone nook 290")
                .expand(new String[]{"gone.ogg"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"})
                .build();
        AppHost.audio.setPlaylist(saved);
        Audio276290 activity = Robolectric.buildActivity(Audio276290.class,
                AppHost.tapOnHome(R.string.Audio276290_activity_title)).setup().get();
        AppHost.runServices();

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
