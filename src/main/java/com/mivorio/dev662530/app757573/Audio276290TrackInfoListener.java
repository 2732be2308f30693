/*
 * Receives the result of a track-info lookup for one item, fills the owner's info fields from it
 * and opens dialog 2 in place of dialog 3. A null result still opens the dialog, with artist,
 * album and year left blank.
 */
package com.mivorio.dev662530.app757573;

final class Audio276290TrackInfoListener
        implements TrackInfoListener {
    final Audio276290 owner;
    final AudioItem item;

    Audio276290TrackInfoListener(Audio276290 audio276290, AudioItem audioItem) {
        owner = audio276290;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoAlbum = owner.infoArtist = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = this.item.description;
        // Zeroed so the dialog starts at the top rather than at the scroll position left by the
        // previous item.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTask = null;
        owner.showDialog(2);
    }
}
