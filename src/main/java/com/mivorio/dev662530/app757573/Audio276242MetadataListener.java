/*
 * Sends the outcome of a metadata load for one audio item to the Audio276242 screen; unlike the
 * other screens' metadata listeners, the result goes to onTrackInfoLoaded.
 */
package com.mivorio.dev662530.app757573;

final class Audio276242MetadataListener implements AudioLoader.Listener {
    final Audio276242 owner;
    final AudioItem item;

    Audio276242MetadataListener(final Audio276242 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The item passed on is the one captured at construction.
     */
    @Override
    public final void onResult(final LoadResult loadResult) {
        owner.onTrackInfoLoaded(this.item, loadResult);
    }

    @Override
    public final void onError(final String streamUrl, final int errorCode) {
        // Only codes -3 and -1 keep the stream URL in owner.lastFailedUrl. Any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                owner.lastFailedUrl = streamUrl;
                break;
            }
        }
    }
}
