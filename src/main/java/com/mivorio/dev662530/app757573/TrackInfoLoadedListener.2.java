package com.mivorio.dev662530.app757573;

/**
 * Closes dialog 3, copies the loaded track details into the owner's dialog fields, then shows
 * dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener
{
	//{{{  Private instance variables
	//##################
	private final Audio276272 owner;
	private final AudioItem item;
	//##################
	//}}}
	
	
	//{{{  Constructor
	//##################
	TrackInfoLoadedListener(final Audio276272 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	//##################
	//}}}
	
	
	//{{{  onTrackInfoLoaded()
	//##################
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		
		owner.stopTrackInfoLoading();
		
		owner.dialogTitle = item.title;
		// A null trackInfo blanks artist, album and genre, so no values from an earlier track
		// remain on the owner.
		if (trackInfo != null)
		{
			owner.dialogArtist = trackInfo.artist;
			owner.dialogAlbum = trackInfo.album;
			owner.dialogGenre = trackInfo.genre;
		}
		else
		{
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogGenre = "";
		}
		// The description is always cleared, because TrackInfo supplies none here.
		owner.dialogDescription = "";
		owner.dialogSource = item.source;
		
		owner.applyTrackDetails();
		
		owner.showingTrackDialog = true;
		
		owner.prepareTrackDialog();
		
		owner.showDialog(2);
	}
	//##################
	//}}}
	
}
