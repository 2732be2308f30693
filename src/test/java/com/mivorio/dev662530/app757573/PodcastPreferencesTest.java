/*
 * Drives PodcastPreferences through its support preference fragment. The DEFAULT_PLAY_MODE list
 * must open on STREAM with the summary "Stream". Picking the second entry must store DOWNLOAD in
 * the default shared preferences, update the summary and make getDefaultPlayMode return
 * PlayerType.DOWNLOAD.
 */
package com.mivorio.dev662530.app757573;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private PodcastPreferences open() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        // Idling the main looper lets the fragment transaction commit; otherwise findFragmentById
        // in playMode would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The fragment sits in the podcast_pref_content container, and the preference is found by its
     * stored key.
     */
    private static ListPreference playMode(PodcastPreferences activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithTitleAndPlayModeList() {
        PodcastPreferences activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        ListPreference pref = playMode(activity);
        assertEquals("STREAM", pref.getValue());
        assertEquals("Stream", pref.getSummary().toString());
    }

    @Test
    public void choosingPlayModeStoresItAndShowsItAsSummary() {
        PodcastPreferences activity = open();
        ListPreference pref = playMode(activity);

        pref.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ListView list = ((AlertDialog) dialogFragment.getDialog()).getListView();
        // Position 1 is the second entry, whose value is DOWNLOAD.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Idled again so the dialog's choice reaches the preference and its stored value before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download, then play", pref.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
