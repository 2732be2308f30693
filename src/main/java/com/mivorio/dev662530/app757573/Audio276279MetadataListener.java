package com.mivorio.dev662530.app757573;

/**
 * Shows the track info when the remote load has succeeded, and keeps the stream URL
 * for some load errors.
 */
final class Audio276279MetadataListener implements AudioLoader.Listener {

    Audio276279MetadataListener(Audio276279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // Display is delegated to the owning activity's showTrackInfoDialog.
        activity.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 keep the stream URL in lastFailedUrl. Code -2 and any other code discard
        // it.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastFailedUrl = streamUrl;
                return;
            case -2:
            default:
                return;
        }
    }

    final Audio276279 activity;
    final AudioItem item;
}
