/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable {
		android.app.Activity activity;
	
		TrackInfoErrorRunnable(android.app.Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
