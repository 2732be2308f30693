package com.mivorio.dev662530.app757573;

final class Audio276263MetadataListener implements AudioLoader.Listener {
	final Audio276263 outer;
	final AudioItem item;

	Audio276263MetadataListener(Audio276263 audio276263, AudioItem audioitem) {
		outer = audio276263;
		item = audioitem;
	}

	@Override
	public final void onResult(final LoadResult loadResult) {
		// Hands the result and the item to the owner's showTrackInfo.
		outer.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(final String streamUrl, int errorCode) {
		// Only error codes -3 and -1 keep the stream URL; all other codes are ignored.
		switch (errorCode) {
			default:
			break;

			case -3:
			case -1:
			outer.lastFailedUrl = streamUrl;
			break;
		}
	}
}
