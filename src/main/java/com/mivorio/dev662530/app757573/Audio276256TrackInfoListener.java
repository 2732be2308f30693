/*
 * Completes a tag read for one audio item on Audio276256 by removing dialog 3, clearing
 * gettingTrackInfoItem and trackInfoTask, filling the track-info fields and showing dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276256TrackInfoListener implements TrackInfoListener {
	final Audio276256 owner;
	
	final AudioItem item;
	
	Audio276256TrackInfoListener(final Audio276256 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Without info, the tag fields are emptied so no earlier item's values remain.
			owner.trackInfoArtist = "";	
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";				
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
    	owner.showDialog(2);
	}
}
