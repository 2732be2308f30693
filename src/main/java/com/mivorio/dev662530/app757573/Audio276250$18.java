package com.mivorio.dev662530.app757573;

final class Audio276250$18 implements Runnable
{
    final Audio276250 owner;
    final AudioItem item;

    Audio276250$18(Audio276250 audio_276250, AudioItem audioitem)
    {
        super();
        owner = audio_276250;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio276250.access$5100(owner);
        Audio276250.access$5300(owner);
        owner.trackPath = item.path;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.itemTitle = item.title;
        Audio276250.access$4900(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
