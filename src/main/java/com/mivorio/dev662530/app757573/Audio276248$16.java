package com.mivorio.dev662530.app757573;

final class Audio276248$16 implements TrackInfoFetcher.ResultListener {
    final Audio276248 activity;
	final AudioItem item;
	
	Audio276248$16(Audio276248 this$, AudioItem item) {
		this.activity = this$;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(LoadResult result) {
		Audio276248.access$3100(this.activity, this.item, result);
	}

	@Override
	public final void onTrackError(String html, int why) {
		// Only codes -3 and -1 keep the html. All other codes are ignored.
		switch (why) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
}
