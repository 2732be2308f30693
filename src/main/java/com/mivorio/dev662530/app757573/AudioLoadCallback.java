package com.mivorio.dev662530.app757573;

/**
 * Callback hook for the audio load ResultListener
 * 
 */
final class AudioLoadCallback implements AudioLoader.Listener {
	/**
	 * Passes load results for one item to its owner's track info display.
	 */
	final Audio276282 owner;
	final AudioItem item;
	AudioLoadCallback(Audio276282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public void onResult(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	/**
	 * Every other error code is ignored.
	 */
	@Override
	public void onError(String streamUrl, int errorCode) {
		// Only these error codes keep the stream URL
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastFailedUrl = streamUrl;
				break;
			default:
				break;
		}
	}
}
