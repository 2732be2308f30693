/*
 * Receives an AudioLoader result for one AudioItem and hands the metadata to the Audio276253
 * instance to show. On error it records the failed stream URL, but only for two error codes.
 */
package com.mivorio.dev662530.app757573;

final class Audio276253MetadataListener implements AudioLoader.Listener {

	Audio276253MetadataListener(Audio276253 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only these error codes keep the stream URL
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastFailedUrl = streamUrl;
		}
	}
	
	final Audio276253 audio;
	final AudioItem item;

}
