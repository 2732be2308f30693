/*
 * When run, removes the Audio276248 screen's dialog 3 and shows the unable_to_get_track_info
 * string as a long toast on it.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276248ToastRunnable implements Runnable {
    final Audio276248 activity;
	
	Audio276248ToastRunnable(Audio276248 audio276248) {
		this.activity = audio276248;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
