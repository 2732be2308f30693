/*
 * Closes dialog 3 and fills the Audio276271 track-info fields with only the item's title and
 * description, leaving the rest empty, then shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276271TrackInfoRunnable implements Runnable {
	final Audio276271 outer;
    final AudioItem item;

	Audio276271TrackInfoRunnable(Audio276271 audio276271, AudioItem item) {
        this.outer = audio276271;
        this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshSpinner();
		// Unlike the track-info listener, this calls updateControls before showingTrackInfo is set
		// to true.
		outer.updateControls();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
