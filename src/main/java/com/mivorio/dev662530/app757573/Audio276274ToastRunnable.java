/*
 * Posted by Audio276274 when no track is pending: it closes the activity's progress dialog (id 3)
 * and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276274ToastRunnable implements Runnable {
    final Audio276274 activity;

    Audio276274ToastRunnable(Audio276274 audio276274) {
        this.activity = audio276274;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
