/*
 * Removes dialog 3 from the Audio276280 activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276280ToastRunnable implements Runnable
{
	final Audio276280	activity;

	Audio276280ToastRunnable(final Audio276280 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
