package com.mivorio.dev662530.app757573;

/**
 * Passes loaded metadata to the owner. For error codes -3 and -1 it records the failing URL in
 * owner.lastFailedUrl. Other codes are ignored.
 */
final class AudioLoaderListener implements AudioLoader.Listener {
    final Audio276284 owner;
    final AudioItem item;
    
    AudioLoaderListener(final Audio276284 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastFailedUrl = streamUrl;
                break;
            default:
                break;
        }
    }
    
}
