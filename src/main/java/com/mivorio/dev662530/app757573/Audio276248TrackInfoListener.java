/*
 * Applies a finished tag read for one audio item to the Audio276248 screen: it removes dialog 3,
 * clears pendingTrackItem, writes the shared track-info fields, drops trackInfoTask and finally
 * shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276248TrackInfoListener implements TrackInfoListener {
    final Audio276248 activity;
	final AudioItem item;
	
	Audio276248TrackInfoListener(Audio276248 audio276248, AudioItem audioItem) {
		this.activity = audio276248;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo clears artist, album and year. Title and description always come from the
		// item.
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// The saved scroll offset restarts at 0 for each new item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
