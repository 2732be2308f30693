package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The first playlist screen, opened from the home list as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio276236Test {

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

    private static ActivityController<Audio276236> open() throws Exception {
        ActivityController<Audio276236> controller = Robolectric.buildActivity(Audio276236.class,
                AppHost.tapOnHome(R.string.Audio276236_activity_title)).setup();
        AppHost.runServices();
        return controller;
    }

    private static String rowTitle(Audio276236 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((PlaylistAdapter) list.getAdapter()).getItem(position).title;
    }

    @Test
    public void opensFromHomeWithItsTracksAndTheFeedsItems() throws Exception {
        Audio276236 activity = open().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio276236_activity_title), toolbar.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(activity.getResources().getStringArray(R.array.Audio276236_track_titles)[0], rowTitle(activity, 0));
        assertTrue(activity.getFileStreamPath("Audio276236_playlist.json").exists());
    }
}
