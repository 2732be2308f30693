package com.mivorio.dev662530.app757573;

final class TrackInfoDialogListener 
	implements TrackInfoListener {
		final Audio276244 audio;
		final AudioItem item;
	
		TrackInfoDialogListener(Audio276244 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
        public final void onTrackInfo(TrackInfo trackinfo) {
        	// Closes dialog 3 and stops the request first. A null result blanks artist, album and
        	// genre, so the previous track's values never show.
        	this.audio.removeDialog(3);
			this.audio.cancelTrackInfoRequest();
			audio.infoTitle = item.title;
        	if (trackinfo != null)
	        {
            	audio.infoArtist = trackinfo.artist;
            	audio.infoAlbum = trackinfo.album;
            	audio.infoGenre = trackinfo.genre;
        	} else
        	{
            	audio.infoArtist = "";
            	audio.infoAlbum = "";
            	audio.infoGenre = "";
        	}
			audio.infoComment = "";
			audio.infoDescription = item.description;
			audio.applyTrackInfo();
            audio.trackInfoShown = true;
            audio.updateViews();
            audio.showDialog(2);
        }
}
