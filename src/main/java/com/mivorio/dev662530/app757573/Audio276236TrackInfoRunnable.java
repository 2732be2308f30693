/*
 * When run, closes dialog 3, clears the screen's pendingTrackItem and trackInfoTask, and fills its
 * track info fields from the captured item's title and description alone, with every other field
 * blank, before opening dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276236TrackInfoRunnable implements Runnable {
    final Audio276236 activity;
    final AudioItem item;

    Audio276236TrackInfoRunnable(Audio276236 audio276236, AudioItem item) {
        activity = audio276236;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same result as a null TrackInfo, except that loading finishes before the
        // fields are set.
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is already true by the time showDialog(2) runs.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
