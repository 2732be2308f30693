/*
 * Shows the track-info dialog for one audio item on Audio276258 without tag data, like the
 * null-info path of Audio276258TrackInfoListener, except that metadataTask is cleared before the
 * fields are set.
 */
package com.mivorio.dev662530.app757573;

final class Audio276258TrackInfoRunnable implements Runnable {
	final Audio276258 audio;
	final AudioItem item;

	Audio276258TrackInfoRunnable(Audio276258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
