package com.mivorio.dev662530.app757573;

/**
 * Forwards a load result for the captured item to the owning screen.
 */
final class Audio276251MetadataListener implements AudioLoader.Listener {
    final Audio276251 owner;
    final AudioItem item;

    Audio276251MetadataListener(Audio276251 audio276251, AudioItem audioItem) {
        owner = audio276251;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 keep the stream URL in lastFailedUrl. Other error codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastFailedUrl = streamUrl;
        }
    }
}
