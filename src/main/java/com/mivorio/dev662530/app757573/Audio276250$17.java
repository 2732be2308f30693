package com.mivorio.dev662530.app757573;

final class Audio276250$17 implements TrackInfoListener
{
    final Audio276250 owner;
    final AudioItem item;

    Audio276250$17(Audio276250 audio_276250, AudioItem audioitem)
    {
        super();
        owner = audio_276250;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is up.
        owner.removeDialog(3);
        Audio276250.access$5100(owner);
        owner.trackPath = item.path;
        // Missing track info gives empty strings rather than nulls.
        if(trackinfo != null)
        {
            owner.trackTitle = trackinfo.title;
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
        } else
        {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackComment = "";
        owner.itemTitle = item.title;
        Audio276250.access$4900(owner);
        // Set only after every field is filled, and before dialog 2 is shown.
        owner.trackInfoReady = true;
        Audio276250.access$5300(owner);
        owner.showDialog(2);
    }
}
