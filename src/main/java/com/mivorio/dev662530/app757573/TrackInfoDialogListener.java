/*
 * TrackInfoListener that fills the Audio276244 track-info fields and swaps dialog 3 for dialog 2.
 * Title and description come from the item. Artist, album and year come from the lookup result, or
 * are empty when it is null.
 */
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
        	this.audio.removeDialog(3);
			this.audio.trackInfoItem = null;
			audio.trackInfoTitle = item.title;
        	// A null result still opens the dialog, using only the item's own fields.
        	if (trackinfo != null)
	        {
            	audio.trackInfoArtist = trackinfo.artist;
            	audio.trackInfoAlbum = trackinfo.album;
            	audio.trackInfoYear = trackinfo.year;
        	} else
        	{
            	audio.trackInfoArtist = "";
            	audio.trackInfoAlbum = "";
            	audio.trackInfoYear = "";
        	}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.trackInfoTask = null;
            audio.showDialog(2);
        }
}
