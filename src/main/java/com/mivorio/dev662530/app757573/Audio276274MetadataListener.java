package com.mivorio.dev662530.app757573;

/**
 * Passes the fetch result to the activity's showTrackInfo.
 */
final class Audio276274MetadataListener implements AudioLoader.Listener {
    final Audio276274 activity;
    final AudioItem item;

    Audio276274MetadataListener(Audio276274 audio276274, AudioItem audioItem) {
        this.activity = audio276274;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 store the stream URL in lastFailedUrl. All other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastFailedUrl = streamUrl;
                break;
            default:
                break;
        }
    }
}
