package com.mivorio.dev662530.app757573;

final class Audio276258MetadataListener implements AudioLoader.Listener {
	final Audio276258 audio;
	final AudioItem item;
	
	Audio276258MetadataListener(Audio276258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfoDialog(item, result);
	}
	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only codes -3 and -1 keep the stream URL, in lastFailedUrl. Other errors are dropped.
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastFailedUrl = streamUrl;
				break;
			default:
				break;
		}
	}
}
