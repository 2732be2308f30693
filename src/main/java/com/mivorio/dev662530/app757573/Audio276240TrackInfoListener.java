/*
 * Handles the end of a tag read for one audio item on the Audio276240 screen: dialog 3 is removed,
 * the pending item and pendingTrackInfoTask are cleared, the fields are filled and dialog 2 is
 * shown.
 */
package com.mivorio.dev662530.app757573;

final class Audio276240TrackInfoListener implements TrackInfoListener {
    final Audio276240 owner;
    final AudioItem item;

    Audio276240TrackInfoListener(Audio276240 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // A null info empties artist, album and year so no earlier item's values remain.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoTask = null;
        owner.showDialog(2);
    }
}
