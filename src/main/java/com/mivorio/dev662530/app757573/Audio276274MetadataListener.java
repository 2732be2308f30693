package com.mivorio.dev662530.app757573;

/**
 * Passes the fetch result to the activity's showTrackInfo.
 */
final class Audio276274MetadataListener implements AudioLoader.Listener {
    final Audio276274 activity;
    final AudioItem item;

    Audio276274MetadataListener(Audio276274 paramAudio276274, AudioItem paramAudioItem) {
        this.activity = paramAudio276274;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(LoadResult paramLoadResult) {
        this.activity.showTrackInfo(this.item, paramLoadResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 store the message in lastFailedUrl. All other codes are ignored.
        switch (paramInt) {
            case -3:
            case -1:
                activity.lastFailedUrl = paramString;
                break;
            default:
                break;
        }
    }
}
