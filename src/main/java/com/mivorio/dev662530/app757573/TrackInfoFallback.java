/*
 * Fills the activity's track-info fields from the AudioItem alone: title and description come from
 * the item, while artist, album, year and shoutcast are blanked and scroll is reset to the top. It
 * also clears pendingTrackItem, refreshes the adapter, dismisses dialog 3 and shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class TrackInfoFallback implements Runnable
{
	final Audio276254 activity;
	final AudioItem item;
	TrackInfoFallback(Audio276254 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		activity.updateAdapter();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
