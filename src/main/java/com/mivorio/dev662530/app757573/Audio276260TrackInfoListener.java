/*
 * Receives the tag lookup for an asset or local track, copies the title, tags and description into
 * the owner's fields, then swaps the progress dialog for the info dialog.
 */
package com.mivorio.dev662530.app757573;

final class Audio276260TrackInfoListener implements TrackInfoListener {
  final Audio276260 owner;
  final AudioItem   item;

  Audio276260TrackInfoListener(final Audio276260 audio276260,
                 final AudioItem   audioItem) {
    owner   = audio276260;
    item    = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dismiss the wait dialog (id 3) and show the track info dialog (id 2)
    owner.removeDialog(3);
    owner.pendingTrackItem = null;
    owner.trackInfoTitle   = item.title;
    // A null result leaves artist, album and year blank, so onPrepareDialog hides those sections.
    if (trackInfo != null) {
      owner.trackInfoArtist  = trackInfo.artist;
      owner.trackInfoAlbum   = trackInfo.album;
      owner.trackInfoYear    = trackInfo.year;
    }
    else {
      owner.trackInfoArtist  = "";
      owner.trackInfoAlbum   = "";
      owner.trackInfoYear    = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Cleared so that a later cancel or onDestroy does not cancel a finished task.
    owner.pendingTrackInfoTask = null;
    owner.showDialog(2);
  }
}
