package com.mivorio.dev662530.app757573;

final class TrackLoadListener implements AudioLoader.Listener
{
	final Audio276254 activity;
	final AudioItem item;
	TrackLoadListener(Audio276254 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}	

	@Override
	public final void onResult(LoadResult metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only error codes -1 and -3 record the stream URL in lastFailedUrl; any other error is
		// ignored.
		switch (errorCode) {
			case -1:
			case -3:
				activity.lastFailedUrl = streamUrl;
		}
	}
}
