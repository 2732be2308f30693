package com.mivorio.dev662530.app757573;

final class Audio276247MetadataListener implements AudioLoader.Listener {
    final Audio276247 this$0;
    final AudioItem val$item;

    Audio276247MetadataListener(Audio276247 audio, AudioItem audioitem) {
        super();
        this.this$0 = audio; // Audio276247.this
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(LoadResult metadata) {
        // Passes on the item captured when this listener was created.
        this.this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 keep the stream URL in lastFailedUrl; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastFailedUrl = streamUrl;
                break;
            default:
                break;
        }
    }
}
