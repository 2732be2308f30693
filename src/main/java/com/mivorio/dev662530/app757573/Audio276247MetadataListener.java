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
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastFailedUrl; any other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastFailedUrl = s;
                break;
            default:
                break;
        }
    }
}
