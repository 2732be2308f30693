/*
 * Applies a finished tag read for one audio item to Audio276258: dialog 3 is removed, pendingItem
 * and metadataTask are cleared, the shared track-info fields are written and dialog 2 is shown.
 */
package com.mivorio.dev662530.app757573;

final class Audio276258TrackInfoListener implements TrackInfoListener {
	final Audio276258 audio;
	final AudioItem item;
	
	Audio276258TrackInfoListener(Audio276258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// A null info blanks artist, album and year instead of keeping a previous item's
			// values.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are set before the scroll reset and before the dialog is shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.metadataTask = null;
		audio.showDialog(2);
	}
}
