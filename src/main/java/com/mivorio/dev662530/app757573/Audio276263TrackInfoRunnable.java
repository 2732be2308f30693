package com.mivorio.dev662530.app757573;

final class Audio276263TrackInfoRunnable implements Runnable {
	final Audio276263 outer;
	final AudioItem item;

	Audio276263TrackInfoRunnable(Audio276263 audio276263, AudioItem audioitem) {
		outer = audio276263;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the same track info dialog as Audio276263TrackInfoListener, with only the item's title and
		// description and every other field blank.
		outer.removeDialog(3);
		outer.pendingTrackInfoItem = null;
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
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
