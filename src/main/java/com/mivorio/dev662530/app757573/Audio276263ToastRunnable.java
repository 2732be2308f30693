/*
 * Reports that track info could not be got: it closes dialog 3 on outer and shows a long toast,
 * opening no other dialog.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276263ToastRunnable implements Runnable {
	final Audio276263 outer;

	Audio276263ToastRunnable(Audio276263 audio276263) {
		outer = audio276263;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is dismissed before the toast appears.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
