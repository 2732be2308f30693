/*
 * Closes dialog 3 on the activity, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276277ToastRunnable implements Runnable {
    final Audio276277 activity;

    Audio276277ToastRunnable(Audio276277 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
