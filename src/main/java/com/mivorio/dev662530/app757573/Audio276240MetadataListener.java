package com.mivorio.dev662530.app757573;

/* Receives the metadata lookup result for an audio item */
final class Audio276240MetadataListener implements AudioLoader.Listener {
    final Audio276240 owner;
    final AudioItem item;

    Audio276240MetadataListener(Audio276240 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult meta) {
        // Forwards the result together with the item it belongs to.
        owner.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only error codes -1 and -3 keep the stream URL in owner.lastFailedUrl. Other codes
        // are dropped.
        boolean failsAgain = (errorCode == -1) || (errorCode == -3);
        if (failsAgain) owner.lastFailedUrl = streamUrl;
    }
}
