/*
 * Passes the live-stream status result for one item to the owner's showTrackInfo. After failures
 * that would only repeat, it also records the stream URL.
 */
package com.mivorio.dev662530.app757573;

final class Audio276301MetadataListener implements AudioLoader.Listener
{
    final Audio276301 audio;
    final AudioItem item;

    Audio276301MetadataListener(Audio276301 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        audio.showTrackInfo(item, result);
    }

    /**
     * A failed lookup calls onError before onResult, so the URL is stored first and showTrackInfo
     * still runs with the empty result.
     */
    @Override
    public final void onError(String streamUrl, int errorCode)
    {
        // Only codes -1 and -3 record the stream URL in lastFailedUrl. Every other code is ignored.
        switch (errorCode) {
            default:
                break;
            case -1:
            case -3:
                audio.lastFailedUrl = streamUrl;
        }
    }
}
