/*
 * Receives track info for one audio item, copies it and the item's title and description into the
 * owner's track-info fields, then refreshes the owner's layout and shows its dialog.
 */
package com.mivorio.dev662530.app757573;

/**
 * Callback hook for the audio info task
 * 
 */
final class AudioInfoCallback implements TrackInfoListener {
	final Audio276282 owner;
	final AudioItem item;
	AudioInfoCallback(Audio276282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoLayout();
		owner.showDialog(2);
	}
}
