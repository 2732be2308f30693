/*
 * Fills the owner's track info fields from the item alone, taking its title and description and
 * blanking the artist, album, year and Shoutcast fields. It then removes dialog 3, clears the
 * pending request and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev662530.app757573;

final class BasicTrackInfoRunnable implements Runnable {
    final Audio276284 owner;
    final AudioItem item;
    
    BasicTrackInfoRunnable(final Audio276284 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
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
