package com.mivorio.dev662530.app757573;

final class Audio276258$17 implements TrackInfoListener {
	final Audio276258 audio;
	final AudioItem item;
	
	Audio276258$17(Audio276258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Replaces dialog 3 with dialog 2 once the lookup finishes.
		audio.removeDialog(3);
		Audio276258.clearTrackInfo(audio);
		audio.trackTitle = item.title;
		// With no info, the artist, album and year are blanked so values from a previous track are
		// not shown.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// All fields are set before the refresh and before the dialog is shown.
		Audio276258.refreshTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio276258.stopTrackInfoLoading(audio);
		audio.showDialog(2);
	}
}
