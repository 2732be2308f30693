/*
 * Pairs one AudioItem with its Audio276248 screen: a load result goes to showTrackInfo with that
 * item, and an error may record the failing stream URL.
 */
package com.mivorio.dev662530.app757573;

final class Audio276248MetadataListener implements AudioLoader.Listener {
    final Audio276248 activity;
	final AudioItem item;
	
	Audio276248MetadataListener(Audio276248 audio276248, AudioItem item) {
		this.activity = audio276248;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only codes -3 and -1 keep the stream URL. All other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastFailedUrl = streamUrl;
				break;
		}
	}
}
