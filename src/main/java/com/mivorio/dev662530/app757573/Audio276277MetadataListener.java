/*
 * Handles the outcome of a metadata load for one AudioItem on behalf of an Audio276277. A result
 * is passed with the item to Audio276277.showTrackInfo, and some error codes store the failing
 * stream URL on the activity.
 */
package com.mivorio.dev662530.app757573;

final class Audio276277MetadataListener implements AudioLoader.Listener {
    final Audio276277 activity;
    final AudioItem item;

    Audio276277MetadataListener(Audio276277 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult metadata) {
        Audio276277.showTrackInfo(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -1 and -3 record the stream URL in lastFailedUrl; every other code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
            {
                this.activity.lastFailedUrl = streamUrl;
                return;
            }
            default:
        }
    }
}
