/*
 * When run, removes the Audio276251 screen's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276251ToastRunnable implements Runnable {
    final Audio276251 owner;

    Audio276251ToastRunnable(Audio276251 audio276251) {
        owner = audio276251;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
