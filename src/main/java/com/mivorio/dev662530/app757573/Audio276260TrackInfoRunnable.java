/*
 * Fallback when an asset cannot be opened: the info dialog shows only the item's title and
 * description; it runs on the main thread, posted through the owner's handler.
 */
package com.mivorio.dev662530.app757573;

final class Audio276260TrackInfoRunnable implements Runnable {
  final Audio276260 owner;
  final AudioItem   item;

  Audio276260TrackInfoRunnable(final Audio276260 audio276260,
                 final AudioItem   audioItem) {
    owner  = audio276260;
    item   = audioItem;
  }

  @Override
  public final void run() {
    // Dismiss the wait dialog (id 3) and show the track info dialog (id 2)
    owner.removeDialog(3);
    owner.pendingTrackItem = null;
    owner.pendingTrackInfoTask = null;
    owner.trackInfoTitle   = item.title;
    // Blank artist, album, year and status hide their sections in the dialog.
    owner.trackInfoArtist  = "";
    owner.trackInfoAlbum   = "";
    owner.trackInfoYear    = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
