/*
 * When run, removes dialog 3 from the Audio276256 screen, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276256ToastRunnable implements Runnable {
	final Audio276256 owner;
	
	Audio276256ToastRunnable(final Audio276256 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
