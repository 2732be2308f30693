/*
 * Clears trackInfoItem and trackInfoTask and sets the artist, album, year and shoutcast text to
 * empty strings with the scroll offset at 0, unlike Audio276279TrackInfoListener, which can fill
 * those fields from a TrackInfo.
 */
package com.mivorio.dev662530.app757573;

/**
 * Removes the progress dialog and shows the track dialog with the item's own title and
 * description.
 */
final class Audio276279TrackInfoRunnable implements Runnable {

    Audio276279TrackInfoRunnable(Audio276279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), in the same order as
        // Audio276279TrackInfoListener.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio276279 activity;
    final AudioItem item;
}
