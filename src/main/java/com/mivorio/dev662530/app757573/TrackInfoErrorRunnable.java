package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable {
		android.app.Activity audio;
	
		TrackInfoErrorRunnable(android.app.Activity audio) {
			this.audio = audio;
		}
		
		@Override
		public final void run() {
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
