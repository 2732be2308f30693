/*
 * When run, removes managed dialog 3 from the Audio276237 screen before showing a long toast with
 * the unable_to_get_track_info message.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276237ToastRunnable implements Runnable {
    final Audio276237 activity;

    Audio276237ToastRunnable(Audio276237 audio276237) {
        activity = audio276237;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
