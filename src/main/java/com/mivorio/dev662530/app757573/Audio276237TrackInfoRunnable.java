/*
 * When run, closes dialog 3, clears the screen's gettingTrackInfo and trackInfoTask, and fills its
 * track info fields from the captured item's title and description only, blanking the rest, before
 * opening dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276237TrackInfoRunnable implements Runnable {
    final Audio276237 activity;
    final AudioItem item;

    Audio276237TrackInfoRunnable(Audio276237 audio276237, AudioItem item) {
        activity = audio276237;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same result as a null TrackInfo, except that loading finishes before the
        // fields are set.
        this.activity.removeDialog(3);
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resetting to 0 means no earlier track's scroll offset remains in the field.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
