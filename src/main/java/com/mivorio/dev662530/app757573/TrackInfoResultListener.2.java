package com.mivorio.dev662530.app757573;

final class TrackInfoResultListener implements AudioLoader.Listener {

	final Audio276265 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio276265 audio276265, AudioItem item) {
		this.owner = audio276265;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult results) {
		owner.onTrackInfoLoaded(this.item, results);
	}

	@Override
	public final void onError(String result, int errorType) {
		// Only error types -3 and -1 keep the raw result on the owner; all other types are
		// dropped.
		switch (errorType) {
			case -3:
			case -1:
				owner.lastBadHtml = result;
				break;
		}
	}

}
