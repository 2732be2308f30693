/*
 * Posted when an asset cannot be opened: the info dialog replaces the waiting dialog, showing only
 * the item's title and description with every other field blank.
 */
package com.mivorio.dev662530.app757573;

final class Audio276266TrackInfoRunnable implements Runnable {
    final Audio276266 owner;
    final AudioItem item;

    Audio276266TrackInfoRunnable(Audio276266 audio276266, AudioItem audioItem) {
        this.owner = audio276266;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Together with the next call this clears both pendingTrackItem and trackInfoTask, so
        // nothing still waits on a lookup.
        this.owner.removeInfoLauncherOverlay();
        this.owner.showInfoLauncherOverlay();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setTrackInfoDialogTitle();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
