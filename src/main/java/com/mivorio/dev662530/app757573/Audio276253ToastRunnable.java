/*
 * Removes dialog 3 from the Audio276253 instance and shows a long toast saying the track info
 * couldn't be fetched, using that instance as the Context.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276253ToastRunnable implements Runnable {
	
	Audio276253ToastRunnable(Audio276253 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
	
	final Audio276253 audio;

}
