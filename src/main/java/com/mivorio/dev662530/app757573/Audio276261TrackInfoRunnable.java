/*
 * Fills outer's fields with only the item's title and description, blanks the rest, clears the
 * pending item and loader, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276261TrackInfoRunnable implements Runnable {
    
    final Audio276261 outer;
    final AudioItem item;

    Audio276261TrackInfoRunnable(Audio276261 audio276261, AudioItem audioItem) {
        item = audioItem;
        outer = audio276261;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	outer.pendingTrackItem = null;
	outer.trackInfoLoader = null;
	outer.trackInfoTitle = item.title;
	// Empty strings, not null, are stored for the fields with no data.
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.trackInfoScrollY = 0;
	outer.showingTrackInfo = true;
	outer.showDialog(2);
    }
}
