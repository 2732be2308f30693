/*
 * Runs when a track info request fails: it dismisses the progress dialog and shows a long error
 * toast.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio276268 audio;

	TrackInfoErrorRunnable(Audio276268 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// closes the track info progress dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
