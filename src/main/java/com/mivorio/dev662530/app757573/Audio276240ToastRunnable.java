/*
 * When run, removes the owning Audio276240 screen's dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276240ToastRunnable implements Runnable {
    final Audio276240 owner;

    Audio276240ToastRunnable(Audio276240 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
