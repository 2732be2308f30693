/*
 * Checks the Audio276236 screen opened from home against a stub feed: its toolbar title, five rows
 * headed by the first bundled track title, the saved playlist file, the shuffle and repeat
 * indicators and menu items, the go-to-current-track toast, scroll position kept across visits,
 * and the preferences and up actions. Each test opens a fresh screen with open(), which finishes
 * setup and runs pending services. The stub server started in setUp serves the whole test and is
 * stopped in tearDown. Shuffle and repeat modes outlive one activity, so a second open() sees what
 * the first one set.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The first playlist screen, opened from the home list as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio276236Test {

    private HttpServer stubs;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Every test gets the same stub answer; tearDown stops this server so the next test starts
        // its own.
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
        // Laying the list out at 480 by 800 pixels binds its rows before the title is read.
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
        // The first visit leaves the playlist saved in the app's private files.
        assertTrue(activity.getFileStreamPath("Audio276236_playlist.json").exists());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossScreens() throws Exception {
        Audio276236 activity = open().get();
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        // Colour filters are compared by equality to tell an active indicator from an inactive
        // one; the second click must bring back the first value.
        Object inactive = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Object active = shuffle.getColorFilter();
        assertNotEquals(inactive, active);
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, shuffle.getColorFilter());

        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // Repeat cycles one, all, off with each click: one shows the repeat-one icon, all shows
        // the repeat icon, and off restores the inactive filter; while on, the filter equals
        // shuffle's active one.
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(active, repeat.getColorFilter());
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, repeat.getColorFilter());

        // The menu sets the modes without a toast; another screen opens with them.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // The latest toast is null only because reset cleared the indicator toasts above, so any
        // toast from the menu clicks would show here.
        assertNull(ShadowToast.getLatestToast());
        Audio276236 other = open().get();
        assertEquals(active, ((ImageButton) other.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // A PopupMenu supplies a Menu to fill by hand, so the second screen's checked items can be
        // read without showing its toolbar menu.
        Menu menu = new PopupMenu(other, other.findViewById(R.id.recycler)).getMenu();
        other.onCreateOptionsMenu(menu);
        other.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        Audio276236 activity = open().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A 320 by 320 dp screen is small enough that the list scrolls, so position 3 can become the
     * first fully visible row.
     */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void comingBackKeepsTheListPosition() throws Exception {
        ActivityController<Audio276236> controller = open();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(3, 0);
        // Measuring and laying out at the list's own size applies the pending scroll before the
        // screen is paused and destroyed.
        list.measure(list.getMeasuredWidthAndState(), list.getMeasuredHeightAndState());
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        controller.pause().stop().destroy();
        // A new screen must restore the position; laying it out the same way lets
        // findFirstCompletelyVisibleItemPosition report it.
        RecyclerView again = (RecyclerView) open().get().findViewById(R.id.recycler);
        again.measure(again.getMeasuredWidthAndState(), again.getMeasuredHeightAndState());
        again.layout(again.getLeft(), again.getTop(), again.getRight(), again.getBottom());
        assertEquals(3, ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void upReturnsHomeAndTheMenuOpensPreferences() throws Exception {
        Audio276236 activity = open().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        // getNextStartedActivity takes the earliest started intent off the queue, so the second
        // read gets the one started by up.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(Menu000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
