package com.mivorio.dev662530.app757573;

final class TrackInfoDialogListener implements TrackInfoListener {

	final Audio276265 owner;
	final AudioItem item;

	TrackInfoDialogListener (Audio276265 audio276265, AudioItem item) {
		this.owner = audio276265;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// Fields are reset and refilled before updateTrackInfoViews so the dialog never shows
		// values from an earlier track.
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Without fetched info, artist, album and year are shown blank instead of left null.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist ="";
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
