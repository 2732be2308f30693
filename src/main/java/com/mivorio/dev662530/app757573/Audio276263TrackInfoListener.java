/*
 * Takes the tag lookup result for one item, fills the outer object's track info fields and swaps
 * dialog 3 for dialog 2. A null result blanks artist, album and year, while title and description
 * always come from the item.
 */
package com.mivorio.dev662530.app757573;

final class Audio276263TrackInfoListener implements TrackInfoListener {
	final Audio276263 outer;
	final AudioItem item;

	Audio276263TrackInfoListener(Audio276263 audio276263, AudioItem audioitem) {
		outer = audio276263;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Tags carry no stream status, so the shoutcast text is cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.metadataTask = null;
		outer.showDialog(2);
	}
}
