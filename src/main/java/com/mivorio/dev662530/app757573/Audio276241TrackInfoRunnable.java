package com.mivorio.dev662530.app757573;

final class Audio276241TrackInfoRunnable
    implements Runnable
{
  final Audio276241 owner;
  final AudioItem item;

  Audio276241TrackInfoRunnable(Audio276241 audio276241, AudioItem audioitem)
  {
    owner = audio276241;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // Like the listener with no metadata: artist, album and year are always blank, and the
    // lookup is cleared before the fields change.
    owner.removeDialog(3);
    owner.gettingTrackInfoItem = null;
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
