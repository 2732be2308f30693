/*
 * Keeps the Audio276247 screen it was built for; each run acts on that one screen, which serves as
 * both the dialog owner and the toast's context.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276247ToastRunnable
    implements Runnable {

    final Audio276247 activity;

    Audio276247ToastRunnable(Audio276247 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows the failure message.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
