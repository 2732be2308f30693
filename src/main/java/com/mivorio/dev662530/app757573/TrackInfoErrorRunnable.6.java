package com.mivorio.dev662530.app757573;

import android.widget.Toast;

/**
 * Runnable for the track info fetch error handler
 * 
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio276282 owner;
	TrackInfoErrorRunnable(Audio276282 owner) {
		this.owner = owner;
	}
	/**
	 * The owner also serves as the Context for the long toast.
	 */
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
