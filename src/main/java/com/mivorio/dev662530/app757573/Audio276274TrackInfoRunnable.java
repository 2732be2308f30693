/*
 * Posted in place of a finished lookup, it swaps Audio276274's progress dialog 3 for dialog 2.
 * Dialog 2 holds only the item's title and uri, with the other texts blank and the view scrolled
 * to the top.
 */
package com.mivorio.dev662530.app757573;

final class Audio276274TrackInfoRunnable implements Runnable {
    final Audio276274 activity;
    final AudioItem item;

    Audio276274TrackInfoRunnable(Audio276274 audio276274, AudioItem audioItem) {
        this.activity = audio276274;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // removeDialog discards the progress dialog, so the next showDialog(3) builds a new one.
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        // Unlike Audio276274TrackInfoListener, the task reference is dropped before the fields are set.
        activity.trackInfoTask = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackUrl = item.uri;
        activity.trackInfoScrollY = 0;
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
