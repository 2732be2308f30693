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
			// Same as the track info path, but without a lookup: only title and description are
			// filled, and the rest is blanked.
			audio.removeDialog(3);
			audio.cancelTrackInfoRequest();
	        audio.updateViews();
			audio.infoTitle = item.title;
        	audio.infoArtist = "";
        	audio.infoAlbum = "";
        	audio.infoGenre = "";
			audio.infoComment = "";
			audio.infoDescription = item.description;
			audio.applyTrackInfo();
	        audio.trackInfoShown = true;
	        audio.showDialog(2);
			return;
		}
}
