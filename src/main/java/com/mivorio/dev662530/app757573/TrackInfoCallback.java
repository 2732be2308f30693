/*
 * Takes fetched track info and fills the audio screen's track-info fields from it and from the
 * item. It then swaps the progress dialog for the track-info dialog and marks the request finished
 * by clearing its item and task.
 */
package com.mivorio.dev662530.app757573;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio276268 audio;

	TrackInfoCallback(Audio276268 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3 is the track info progress dialog, 2 the track info dialog
		audio.removeDialog(3);
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Without info, artist, album and year are blank, and the dialog shows only the item's
		// title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
	}
}
