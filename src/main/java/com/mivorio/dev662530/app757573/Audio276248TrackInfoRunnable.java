/*
 * Shows the track-info dialog for one audio item on Audio276248 with no tag data, matching the
 * null-result path of Audio276248TrackInfoListener but clearing trackInfoTask before the fields
 * rather than after.
 */
package com.mivorio.dev662530.app757573;

final class Audio276248TrackInfoRunnable implements Runnable {
    final Audio276248 activity;
	final AudioItem item;
	
	Audio276248TrackInfoRunnable(Audio276248 audio276248, AudioItem audioItem) {
		this.activity = audio276248;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
