package com.mivorio.dev662530.app757573;

final class Audio276258$18 implements Runnable {
	final Audio276258 audio;
	final AudioItem item;

	Audio276258$18(Audio276258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// This is a fallback that shows only the item's own title and description, with the
		// fetched fields blank.
		audio.removeDialog(3);
		Audio276258.clearTrackInfo(audio);
		Audio276258.stopTrackInfoLoading(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio276258.refreshTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
