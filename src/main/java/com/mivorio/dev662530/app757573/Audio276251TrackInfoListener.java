/*
 * Applies a finished tag read for one audio item to the Audio276251 screen, removing dialog 3,
 * clearing pendingTrackItem and metadataTask, filling the shared fields and showing dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276251TrackInfoListener implements TrackInfoListener {
    final Audio276251 owner;
    final AudioItem item;

    Audio276251TrackInfoListener(Audio276251 audio276251, AudioItem audioItem) {
        owner = audio276251;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // A null result empties album, year and artist, the same values
            // Audio276251TrackInfoRunnable sets.
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.metadataTask = null;
        owner.showDialog(2);
    }
}
