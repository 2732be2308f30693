/*
 * Shows the settings inflated from R.xml.podcast_preferences and keeps each list preference's
 * summary equal to the label of its selected entry. The DEFAULT_PLAY_MODE list gets its summary
 * when the fragment resumes. Later changes arrive through the shared-preference listener, which is
 * registered in onResume and removed in onPause, so it fires only while the fragment is in the
 * foreground.
 */
package com.mivorio.dev662530.app757573;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Throws when the preference manager is null, meaning this ran before super.onCreate.
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(
                    getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen());
            // The screen is only replaced, and the old one detached, when a different screen
            // instance was built; binding is then posted once, never as a duplicate.
            setPreferenceScreen(preferenceScreen);

            // Held so that onResume can set its summary; the key matches the one that
            // PodcastPreferences.getDefaultPlayMode reads.
            playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Looks up the changed key on this screen. A key with no preference here gives null, which
        // fails the instanceof test, and preferences that are not lists are likewise left alone.
        Preference pref = findPreference(key);
        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
