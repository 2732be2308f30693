/*
 * Applies a finished tag read for one audio item to Audio276242, whose fields are named
 * trackTitle, trackArtist and so on: dialog 3 is removed, pendingInfoItem and trackInfoTask are
 * cleared, and dialog 2 is shown.
 */
package com.mivorio.dev662530.app757573;

final class Audio276242TrackInfoListener implements TrackInfoListener {

    final Audio276242 owner;
    final AudioItem item;

    Audio276242TrackInfoListener(final Audio276242 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingInfoItem = null;
        owner.trackTitle = item.title;

        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            // A null result blanks artist, album and year; title and description still come from
            // the item.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.shoutcastText = "";
        owner.trackDescription = item.description;
        owner.scrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }

}
