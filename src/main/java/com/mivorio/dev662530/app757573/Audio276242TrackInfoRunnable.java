/*
 * When run, removes dialog 3, clears pendingInfoItem and trackInfoTask, fills trackTitle and
 * trackDescription from the captured item, blanks artist, album, year and shoutcastText, resets
 * scrollY to 0, then shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276242TrackInfoRunnable implements Runnable {

    final Audio276242 owner;
    final AudioItem item;

    Audio276242TrackInfoRunnable(final Audio276242 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingInfoItem = null;
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.shoutcastText = "";
        owner.trackDescription = item.description;
        owner.scrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
