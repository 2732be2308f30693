/*
 * Routes the outcome of a metadata load for one audio item back to the Audio276236 screen that
 * started it, pairing the result with the item captured at construction.
 */
package com.mivorio.dev662530.app757573;

final class Audio276236MetadataListener implements AudioLoader.Listener {
    final Audio276236 activity;
    final AudioItem item;

    Audio276236MetadataListener(Audio276236 audio276236, AudioItem item) {
        activity = audio276236;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult trackInfo) {
        this.activity.showTrackInfo(item, trackInfo);
    }

    /**
     * Nothing is shown to the user here; the only effect is the lastFailedUrl write.
     */
    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Codes -3 and -1 keep the stream URL in lastFailedUrl. All other codes are ignored.
        switch (errorCode) {
            case -3:
                /* falls through */
            case -1:
                this.activity.lastFailedUrl = streamUrl;
                return;
            default:
        }
    }
}
