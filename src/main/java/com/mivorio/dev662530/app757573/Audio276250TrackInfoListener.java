/*
 * Applies a finished tag read for one audio item to Audio276250: dialog 3 is removed,
 * pendingTrackItem and metadataTask are cleared, the shared fields are filled and dialog 2 is
 * shown.
 */
package com.mivorio.dev662530.app757573;

final class Audio276250TrackInfoListener implements TrackInfoListener
{
    final Audio276250 owner;
    final AudioItem item;

    Audio276250TrackInfoListener(Audio276250 audio_276250, AudioItem audioitem)
    {
        owner = audio_276250;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        // The field order differs from the other screens' listeners; these are plain assignments
        // made before showDialog, so the order does not change the outcome.
        owner.trackInfoDescription = item.description;
        if(trackinfo != null)
        {
            owner.trackInfoYear = trackinfo.year;
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
        } else
        {
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.metadataTask = null;
        owner.showDialog(2);
    }
}
