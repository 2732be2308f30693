/*
 * Finishes a tag read for one audio item on the Audio276241 screen by removing dialog 3, clearing
 * gettingTrackInfoItem and trackInfoTask, filling the track-info fields and showing dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276241TrackInfoListener
    implements TrackInfoListener {
  final Audio276241 owner;
  final AudioItem item;

  Audio276241TrackInfoListener(Audio276241 audio276241, AudioItem audioitem)
  {
    owner = audio276241;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    owner.removeDialog(3);
    owner.gettingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    }
    else
    {
      // Without a result the three tag fields are emptied, so they hold nothing left over from a
      // previous item.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.trackInfoTask = null;
    owner.showDialog(2);
  }
}
