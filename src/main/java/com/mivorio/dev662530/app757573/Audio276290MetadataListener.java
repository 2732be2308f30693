package com.mivorio.dev662530.app757573;

/**
 * Listener created for one AudioItem that forwards the loaded metadata to the owner.
 */
final class Audio276290MetadataListener
        implements AudioLoader.Listener {
    final Audio276290 owner;
    final AudioItem item;

    Audio276290MetadataListener(Audio276290 audio276290, AudioItem audioItem) {
        owner = audio276290;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 keep the stream URL in lastFailedUrl, and any other code is
        // ignored.
        switch (errorCode) {
            case -3: 
            case -1: {
                owner.lastFailedUrl = streamUrl;
            }
        }
    }
}
