/*
 * Pairs one AudioItem with its Audio276250 screen: a load result is passed to showTrackInfo along
 * with that item, and some error codes record the failing stream URL.
 */
package com.mivorio.dev662530.app757573;

final class Audio276250MetadataListener implements AudioLoader.Listener
{
    final Audio276250 owner;
    final AudioItem item;

    Audio276250MetadataListener(Audio276250 audio_276250, AudioItem audioitem)
    {
        owner = audio_276250;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // The item comes from the constructor, not from the result, so it is the one this listener
        // was made for.
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String streamUrl, int errorCode)
    {
        // Only codes -3 and -1 store the stream URL in lastFailedUrl. All other codes are ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                owner.lastFailedUrl = streamUrl;
                break;
            default:
                break;
        }
    }
}
