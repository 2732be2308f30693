/*
 * Runnable that removes dialog 3 and opens dialog 2 with the item's own title and description,
 * clearing artist, album, year and shoutcast and resetting the scroll position, with no looked-up
 * track info.
 */
package com.mivorio.dev662530.app757573;

final class ShowTrackRunnable
	implements Runnable {
		final AudioItem item;
		final Audio276244 audio;
	
		ShowTrackRunnable(Audio276244 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.trackInfoItem = null;
	        audio.trackInfoTask = null;
			audio.trackInfoTitle = item.title;
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
	        audio.showingTrackInfo = true;
	        audio.showDialog(2);
			return;
		}
}
