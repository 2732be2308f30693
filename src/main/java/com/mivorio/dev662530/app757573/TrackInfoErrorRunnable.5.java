/*
 * Runnable that removes dialog 3 on its owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	//{{{  Private instance variables
	//#######################
	private final Audio276272 owner;
	//#######################
	//}}}
	
	
	//{{{  Constructor
	//##################
	TrackInfoErrorRunnable(final Audio276272 owner)
	{
		this.owner = owner;
	}
	//##################
	//}}}
	
	
	//{{{  run()
	//##################
	@Override
	public final void run()
	{
		// Removed first so the dialog is gone when the message appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	//##################
	//}}}
}
