package com.mivorio.dev662530.app757573;

final class Audio276271MetadataListener implements AudioLoader.Listener {
	final Audio276271 outer;
    final AudioItem item;

	Audio276271MetadataListener(Audio276271 audio276271, AudioItem item) {
        this.outer = audio276271;
        this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only codes -3 and -1 keep the stream URL in lastFailedUrl. Every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastFailedUrl = streamUrl;
			break;
		}
	}
}
