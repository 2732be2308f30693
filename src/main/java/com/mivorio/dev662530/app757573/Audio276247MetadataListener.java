/*
 * Reports a metadata load for one audio item back to the Audio276247 screen, handing showTrackInfo
 * the result together with the item stored at construction.
 */
package com.mivorio.dev662530.app757573;

final class Audio276247MetadataListener implements AudioLoader.Listener {
    final Audio276247 activity;
    final AudioItem item;

    Audio276247MetadataListener(Audio276247 audio, AudioItem audioitem) {
        this.activity = audio;
        this.item = audioitem;
    }

    /**
     * The metadata is passed on with no null check here.
     */
    @Override
    public final void onResult(LoadResult metadata) {
        this.activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 keep the stream URL in lastFailedUrl; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastFailedUrl = streamUrl;
                break;
            default:
                break;
        }
    }
}
