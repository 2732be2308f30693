/*
 * Dismisses the activity's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio276254 activity;
	TrackInfoErrorRunnable(Audio276254 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
