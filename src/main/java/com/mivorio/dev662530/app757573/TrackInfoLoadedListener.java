/*
 * When a TrackInfo arrives, fills the activity's track-info fields: title and description come
 * from the AudioItem, and artist, album and year come from the result. It then clears
 * pendingTrackItem, resets scroll, refreshes the adapter, dismisses dialog 3 and shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio276254 activity;
	final AudioItem item;
	TrackInfoLoadedListener(Audio276254 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo value) {
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year instead of an
		// error.
		if (value != null) {
			activity.trackInfoArtist = value.artist;
			activity.trackInfoAlbum = value.album;
			activity.trackInfoYear = value.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.updateAdapter();
		activity.showDialog(2);
	}
}
