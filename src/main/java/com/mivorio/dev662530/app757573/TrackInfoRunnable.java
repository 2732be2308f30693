/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and Shoutcast left blank. It first clears the pending request fields.
 */
package com.mivorio.dev662530.app757573;

final class TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio276268 audio;

	TrackInfoRunnable(Audio276268 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3 is the track info progress dialog, 2 the track info dialog
		audio.removeDialog(3);
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Starts the dialog's text scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
