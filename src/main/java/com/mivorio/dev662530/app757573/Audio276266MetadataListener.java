package com.mivorio.dev662530.app757573;

final class Audio276266MetadataListener implements AudioLoader.Listener {
    final Audio276266 owner;
    final AudioItem item;

    Audio276266MetadataListener(Audio276266 audio276266, AudioItem audioItem) {
        this.owner = audio276266;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }

    /**
     * For codes -1 and -3 the stream URL is kept in lastFailedUrl. Code -2 and any other code are
     * ignored.
     */
    @Override
    public final void onError(String streamUrl, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastFailedUrl = streamUrl;
                return;
            case -2:
            default:
                return;
        }
    }
}
