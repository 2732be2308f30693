/*
 * Takes the tag lookup result for an asset or local file, fills Audio276266's track info fields
 * and replaces the waiting dialog with the info dialog, where onPrepareDialog shows them. A null
 * result blanks artist, album and year.
 */
package com.mivorio.dev662530.app757573;

final class Audio276266TrackInfoListener implements TrackInfoListener {
    final Audio276266 owner;
    final AudioItem item;

    Audio276266TrackInfoListener(Audio276266 audio276266, AudioItem audioItem) {
        this.owner = audio276266;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Clears pendingTrackItem, so no item waits for a lookup.
        this.owner.removeInfoLauncherOverlay();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // A kept info view is scrolled back to its top, so the new track does not open where the
        // last one was scrolled.
        this.owner.setTrackInfoDialogTitle();
        this.owner.showingTrackInfo = true;
        // Drops trackInfoTask now that it is done.
        this.owner.showInfoLauncherOverlay();
        this.owner.showDialog(2);
    }
}
