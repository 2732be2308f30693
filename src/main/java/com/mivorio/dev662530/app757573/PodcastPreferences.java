/*
 * Hosts the podcast settings screen and reads back one of its values. onCreate swaps a
 * PodcastPreferencesFragment into the podcast_pref_content container and sets up a toolbar with an
 * up arrow, and tapping that arrow closes the activity. The static getDefaultPlayMode reads the
 * DEFAULT_PLAY_MODE key from the default shared preferences and turns it into a PlayerType; the
 * fragment's list preference edits that same store and key.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when there is no preferences object or no stored value. A stored string
     * that matches no PlayerType constant name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {

        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String defaultPlayMode = prefs.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name());
            playerType = PlayerType.valueOf(defaultPlayMode);
        }
        return playerType;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // get a fragment manager
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

        android.support.v4.app.Fragment fragment = new PodcastPreferencesFragment();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.podcast_pref_content, fragment);
        ft.commit();


        // The layout may lack a toolbar view. In that case setSupportActionBar is skipped, and the
        // block below configures whatever action bar the theme supplies, if any.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow finishes the activity, and the event is still passed on to the superclass
        // afterwards.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppLifecycle.onActivityStopped(this);
    }

}
