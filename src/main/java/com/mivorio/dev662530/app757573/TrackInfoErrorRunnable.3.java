/*
 * A Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio276265 owner;

	TrackInfoErrorRunnable (Audio276265 audio276265) {
		this.owner = audio276265;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
