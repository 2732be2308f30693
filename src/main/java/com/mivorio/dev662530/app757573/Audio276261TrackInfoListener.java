/*
 * Copies the lookup result for item into outer's fields, or blanks when the result is null, clears
 * outer's pending item and loader, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276261TrackInfoListener implements TrackInfoListener {
    
    final Audio276261 outer;
    final AudioItem item;

    Audio276261TrackInfoListener(Audio276261 audio276261, AudioItem audioItem) {
        item = audioItem;
        outer = audio276261;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	outer.removeDialog(3);
	outer.pendingTrackItem = null;
	outer.trackInfoTitle = item.title;
	// A null result blanks artist, album and year instead of reading them.
	if (trackInfo != null) {
	    outer.trackInfoArtist = trackInfo.artist;
	    outer.trackInfoAlbum = trackInfo.album;
	    outer.trackInfoYear = trackInfo.year;
	} else {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	// The scroll offset is reset only after every field is assigned.
	outer.trackInfoScrollY = 0;
	outer.showingTrackInfo = true;
	// The loader is cleared before showDialog, so nothing can cancel a finished lookup.
	outer.trackInfoLoader = null;
	outer.showDialog(2);
    }
}
