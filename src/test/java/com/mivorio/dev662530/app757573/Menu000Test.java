/*
 * Checks the home screen Menu000: the first and last entries of its list and what tapping the last
 * one starts, the market intent built by Market233116, Up from a page opened from home, and the
 * Preferences options item. Each test sets up its own activity and reads the intent that would
 * have been started from Robolectric's shadow instead of launching it.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen, the store link, Up and the app-wide Preferences item. */
@RunWith(RobolectricTestRunner.class)
public class Menu000Test {

    @Test
    public void listsScreensAndOpensTheOneTapped() {
        Menu000 home = Robolectric.setupActivity(Menu000.class);
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(home.getString(R.string.Audio276236_activity_title), list.getItemAtPosition(0));
        assertEquals(home.getString(R.string.options_menu_preferences), list.getItemAtPosition(list.getCount() - 1));
        // The last entry is Preferences, and tapping it is expected to start PodcastPreferences.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeLinkOpensTheConfiguredMarketPage() {
        Menu000 home = Robolectric.setupActivity(Menu000.class);
        new Market233116().runIntent(home);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://" + home.getString(R.string.Market233116_sublink), market.getDataString());
    }

    @Test
    public void upReturnsHome() {
        // The intent from tapping "About" on home is used to build an Html76922 screen.
        Html76922 page = Robolectric.buildActivity(Html76922.class, Html76922Test.tapOnHome("About")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Up is expected to start Menu000 and finish the page.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(Menu000.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void preferencesItemOpensPreferences() {
        Menu000 home = Robolectric.setupActivity(Menu000.class);
        // Idling lets any work posted during setup run before the menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(home).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
