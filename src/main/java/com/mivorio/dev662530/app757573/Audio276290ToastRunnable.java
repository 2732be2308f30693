/*
 * Drops the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276290ToastRunnable
        implements Runnable {
    final Audio276290 owner;

    Audio276290ToastRunnable(Audio276290 audio276290) {
        owner = audio276290;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
