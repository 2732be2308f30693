/*
 * When run, removes the activity's managed dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276236ToastRunnable implements Runnable {
    final Audio276236 activity;

    Audio276236ToastRunnable(Audio276236 audio276236) {
        activity = audio276236;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
