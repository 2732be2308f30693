/*
 * Posted when the waiting dialog opens with no pending item: it closes that dialog and shows a
 * long toast that track info is unavailable.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276266ToastRunnable implements Runnable {
    final Audio276266 owner;

    Audio276266ToastRunnable(Audio276266 audio276266) {
        this.owner = audio276266;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
