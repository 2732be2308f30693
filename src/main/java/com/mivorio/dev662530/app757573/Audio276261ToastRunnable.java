/*
 * Reports that track info could not be got by closing dialog 3 on outer, then showing a long toast
 * instead of dialog 2.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276261ToastRunnable implements Runnable {
    
    final Audio276261 outer;

    Audio276261ToastRunnable(Audio276261 audio276261) {
        outer = audio276261;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
