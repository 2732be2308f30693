package com.mivorio.dev662530.app757573;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws when a_4 is null, meaning this ran before super.onCreate.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
            PreferenceManager preferenceManager = this.a_4;
            boolean screenChanged;
            // c is only replaced, and l() only called on the old screen, when a different screen
            // instance was built. The same instance leaves screenChanged false and posts nothing.
            if(preferenceScreen != preferenceManager.c) {
                if(preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = preferenceScreen;
                screenChanged = true;
            } else {
                screenChanged = false;
            }

            if(screenChanged && preferenceScreen != null) {
                b = true;
                // Message 1 is posted only if none is already queued, so repeated screen changes
                // never queue duplicates.
                if(c_3 && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }

            // Cached for onResume, which uses it without a null check. The DEFAULT_PLAY_MODE entry
            // must be a ListPreference, or this cast throws ClassCastException.
            playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Registered in onResume and removed here, so changes are only handled while the
            // fragment is resumed.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the listener is registered, so changes made while paused still reach the
        // display.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Keys that are not list preferences, including keys with no preference here, are ignored.
        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }
    }
}
