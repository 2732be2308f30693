package com.mivorio.dev662530.app757573;

/**
 * Shows dialog 2 for an item whose info could not be loaded, with only title and description
 * filled in.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable
{
	//{{{  Private instance variables
	//#######################
	private final Audio276272 owner;
	private final AudioItem item;
	//#######################
	//}}}
	
	
	//{{{  Constructor
	//##################
	ShowEmptyTrackInfoRunnable(final Audio276272 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	//##################
	//}}}
	
	
	//{{{  run()
	//##################
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		owner.stopTrackInfoLoading();
		owner.prepareTrackDialog();
		
		// Every other field is blanked, so nothing from a previously shown track remains on the
		// owner.
		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogGenre = "";
		owner.dialogDescription = "";
		owner.dialogSource = item.description;
		
		owner.applyTrackDetails();
		owner.showingTrackDialog = true;
		
		owner.showDialog(2);
	}
	//##################
	//}}}
}
