/*
 * When run, removes dialog 3 from the Audio276258 screen and shows a long unable_to_get_track_info
 * toast.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276258ToastRunnable implements Runnable {
	final Audio276258 audio;

	Audio276258ToastRunnable(Audio276258 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
