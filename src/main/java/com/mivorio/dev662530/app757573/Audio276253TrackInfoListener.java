/*
 * Callback for one AudioItem's track-info lookup. It clears the pending item and load task on the
 * Audio276253 instance, fills its track-info fields, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276253TrackInfoListener implements TrackInfoListener {
	
	Audio276253TrackInfoListener(Audio276253 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = this.item.title;
		// Title and description always come from the item. Artist, album and year come from the
		// result, or are empty strings when it is null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.loadTask = null;
		audio.showDialog(2);
	}
	
	final Audio276253 audio;
	final AudioItem item;

}
