package com.mivorio.dev662530.app757573;

/**
 * Forwards metadata to the audio screen, and keeps the stream URL for error codes -3 and -1.
 */
final class AudioTrackListener implements AudioLoader.Listener {
	final AudioItem item;
	final Audio276268 audio;

	AudioTrackListener(Audio276268 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	};

	@Override
	public final void onResult(LoadResult metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		switch (errorCode) {
			case -3 :
			case -1 :
			audio.lastFailedUrl = streamUrl;
			break;
			// Other error codes are ignored.
			default :
		}
	}
}
