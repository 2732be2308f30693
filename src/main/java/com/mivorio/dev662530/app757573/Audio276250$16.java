package com.mivorio.dev662530.app757573;

final class Audio276250$16 implements ResultLoader.ResultListener
{
    final Audio276250 owner;
    final AudioItem item;

    Audio276250$16(Audio276250 audio_276250, AudioItem audioitem)
    {
        super();
        owner = audio_276250;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio276250.access$3100(owner, item, loadresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message in statusMessage. All other codes are ignored.
        switch (code)
        {
            case -3:
            case -1:
                owner.statusMessage = message;
                break;
            default:
                break;
        }
    }
}
