/*
 * Copies a fetched TrackInfo into the owning activity's track-info fields, or empty strings when
 * it is null, clears trackInfoItem and trackInfoTask, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276279TrackInfoListener implements TrackInfoListener {

    Audio276279TrackInfoListener(Audio276279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, not nulls, for artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast text is always empty here, and the scroll offset restarts at 0.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }

    final Audio276279 activity;
    final AudioItem item;
}
