/*
 * Opens the owner's dialog 2 for one item without reading any tags. Only the title and description
 * are filled; artist, album and year stay blank, as in the listener's null case.
 */
package com.mivorio.dev662530.app757573;

final class Audio276290TrackInfoRunnable
implements Runnable {
    final Audio276290 owner;
    final AudioItem item;

    Audio276290TrackInfoRunnable(Audio276290 audio276290, AudioItem audioItem) {
        owner = audio276290;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The pending item and task are cleared before the fields are filled.
        owner.pendingItem = null;
        owner.pendingTask = null;
        owner.infoTitle = this.item.title;
        owner.infoAlbum = owner.infoArtist = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = this.item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
