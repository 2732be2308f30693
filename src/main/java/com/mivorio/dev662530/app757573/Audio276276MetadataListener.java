/*
 * Reports a live stream's status lookup for one Audio276276 item. A result goes to showTrackInfo,
 * and error codes -1 and -3 record the stream url so that isNewHtml skips it next time.
 */
package com.mivorio.dev662530.app757573;

final class Audio276276MetadataListener implements AudioLoader.Listener {
    
    Audio276276MetadataListener(Audio276276 audio276276, AudioItem audioItem) {
        audio = audio276276;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        audio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String streamUrl, int errorCode)
    {
        // Only error codes -1 and -3 keep the stream URL
        switch (errorCode)
        {
            case -3:
            case -1:
                // Only one url is kept, so a later failure of another stream replaces it.
                audio.lastFailedUrl = streamUrl;
                break;

            default:
                break;
        }
    }

    final Audio276276 audio;
    final AudioItem item;
}
