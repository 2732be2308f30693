/*
 * Shows the track-info dialog for one audio item on Audio276256 with no tag data: title and
 * description come from the item, every other field is emptied, and both lookup references are
 * cleared first.
 */
package com.mivorio.dev662530.app757573;

final class Audio276256TrackInfoRunnable implements Runnable {
	final Audio276256 owner;
	
	final AudioItem item;
	
	Audio276256TrackInfoRunnable(final Audio276256 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";	
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";			
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;	
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
    	owner.showDialog(2);
	}
}
