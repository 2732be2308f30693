/*
 * Shows dialog 2 for an AudioItem with no lookup result. After removing dialog 3 and clearing the
 * pending item and load task, it takes the title and description from the item, empties the other
 * track-info fields and resets the scroll.
 */
package com.mivorio.dev662530.app757573;

final class Audio276253TrackInfoRunnable implements Runnable {
	
	Audio276253TrackInfoRunnable(Audio276253 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.loadTask = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio276253 audio;
	final AudioItem item;
	
}
