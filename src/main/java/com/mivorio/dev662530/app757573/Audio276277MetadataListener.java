package com.mivorio.dev662530.app757573;

final class Audio276277MetadataListener implements AudioLoader.Listener {
    final Audio276277 this$0;
    final AudioItem val$item;

    Audio276277MetadataListener(Audio276277 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(LoadResult metadata) {
        Audio276277.showTrackInfo(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -1 and -3 record the stream URL in lastFailedUrl; every other code is ignored.
        switch (errorCode) {
            case -1:
            case -3:
            {
                this.this$0.lastFailedUrl = streamUrl;
                return;
            }
            default:
        }
    }
}
