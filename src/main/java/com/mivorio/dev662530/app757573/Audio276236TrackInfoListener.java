/*
 * Applies a finished tag read for one audio item to the Audio276236 screen: it removes dialog 3,
 * clears the pending item and task references, fills the shared track-info fields and shows dialog
 * 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276236TrackInfoListener implements TrackInfoListener {
    final Audio276236 activity;
    final AudioItem item;

    Audio276236TrackInfoListener(Audio276236 audio276236, AudioItem item) {
        activity = audio276236;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks artist, album and year so the shared fields keep nothing from
            // the previous track.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoTask = null;
        this.activity.showDialog(2);
    }
}
