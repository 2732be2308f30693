/*
 * When run, closes dialog 3, clears pendingTrackItem and metadataTask, sets description and title
 * from the captured item, blanks year, artist, album and shoutcast text, then opens dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276250TrackInfoRunnable implements Runnable
{
    final Audio276250 owner;
    final AudioItem item;

    Audio276250TrackInfoRunnable(Audio276250 audio_276250, AudioItem audioitem)
    {
        owner = audio_276250;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.metadataTask = null;
        owner.trackInfoDescription = item.description;
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        owner.trackInfoScrollY = 0;
        // Every field is written before this flag is set and before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
