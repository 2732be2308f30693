package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tone gallery screen, opened from the home list as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio276282Test {

    @Test
    public void opensFromHomeAndPlaysTheTappedTrack() throws Exception {
        AppHost.start();
        Audio276282 activity = Robolectric.buildActivity(Audio276282.class,
                AppHost.tapOnHome(R.string.Audio276282_activity_title)).setup().get();
        AppHost.runServices();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio276282_activity_title), toolbar.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] titles = activity.getResources().getStringArray(R.array.Audio276282_track_titles);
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
}
