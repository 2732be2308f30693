/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then shows its dialog.
 */
package com.mivorio.dev662530.app757573;

/**
 * Runnable for the audio info task
 * 
 */
final class AudioInfoRunnable implements Runnable {
	final Audio276282 owner;
	final AudioItem item;
	AudioInfoRunnable(Audio276282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The layout is refreshed here before the fields are set, not after.
		owner.refreshTrackInfoLayout();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
