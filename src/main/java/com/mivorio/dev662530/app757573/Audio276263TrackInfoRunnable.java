package com.mivorio.dev662530.app757573;

final class Audio276263TrackInfoRunnable implements Runnable {
	final Audio276263 outer;
	final AudioItem val$item;

	Audio276263TrackInfoRunnable(Audio276263 Audio276263, AudioItem audioitem) {
		outer = Audio276263;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the same track info dialog as Audio276263TrackInfoListener, with only the item's title and
		// description and every other field blank.
		outer.removeDialog(3);
		outer.pendingTrackInfoItem = null;
		outer.metadataTask = null;
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
