/*
 * Receives a track's loaded tags, closes dialog 3, fills the Audio276271 track-info fields from
 * the item and the tags, then refreshes the list and shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276271TrackInfoListener implements TrackInfoListener {
	final Audio276271 outer;
    final AudioItem item;

	Audio276271TrackInfoListener(Audio276271 audio276271, AudioItem item) {
        this.outer = audio276271;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideRefreshSpinner();
		outer.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with empty artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";			
		}
		// The shoutcast field is cleared whatever the result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.updateControls();
		outer.showDialog(2);
	}
}
