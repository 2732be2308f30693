/*
 * A Runnable that closes the owner's dialog 3, clears its pending track request, fills its
 * track-info fields from the item's title and description with the other fields blank, then shows
 * dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class ShowTrackInfoTask implements Runnable {

	final Audio276265 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio276265 audio276265, AudioItem item) {
		this.owner = audio276265;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist ="";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
