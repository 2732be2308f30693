package com.mivorio.dev662530.app757573;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports that the track info could not be fetched.
 */
final class Audio276279ToastRunnable implements Runnable {

    Audio276279ToastRunnable(Audio276279 audio276279) {
        this.activity = audio276279;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // No fields change and dialog 2 is not shown. The toast is the only report.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio276279 activity;
}
