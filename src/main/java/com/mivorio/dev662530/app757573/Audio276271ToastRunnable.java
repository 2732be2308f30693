/*
 * A runnable that closes dialog 3 of an Audio276271 screen and shows a long toast that track info
 * could not be read.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276271ToastRunnable implements Runnable {
	final Audio276271 outer;

	Audio276271ToastRunnable(Audio276271 audio276271) {
        this.outer = audio276271;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
