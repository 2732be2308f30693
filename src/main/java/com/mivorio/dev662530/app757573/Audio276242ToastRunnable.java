/*
 * When run, removes the Audio276242 owner's dialog 3, then shows the unable_to_get_track_info
 * string as a long toast on that owner.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276242ToastRunnable implements Runnable {
    final Audio276242 owner;
    Audio276242ToastRunnable(final Audio276242 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
