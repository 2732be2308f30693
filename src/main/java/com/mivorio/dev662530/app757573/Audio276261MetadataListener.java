package com.mivorio.dev662530.app757573;

/**
 * Passes the stream status result for item to outer.
 */
final class Audio276261MetadataListener implements AudioLoader.Listener {
    
    final Audio276261 outer;
    final AudioItem item;

    Audio276261MetadataListener(Audio276261 audio276261, AudioItem audioItem) {
        item = audioItem;
        outer = audio276261;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 record the stream URL. Other failure codes are ignored.
        switch (errorCode) {
	    case -3 :
	    case -1 :
		outer.lastFailedUrl = streamUrl;
	}
    }
}
