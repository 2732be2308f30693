/*
 * Shows the track-info dialog for one audio item on Audio276247 without any tag data: it removes
 * dialog 3, clears pendingTrackItem and trackInfoTask, sets title and description from the item
 * and blanks the rest.
 */
package com.mivorio.dev662530.app757573;

final class Audio276247TrackInfoRunnable
    implements Runnable {

    final Audio276247 activity;
    final AudioItem item;

    Audio276247TrackInfoRunnable(Audio276247 audio, AudioItem audioitem) {
        this.activity = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        
        // The task is dropped before the fields are reset.
        this.activity.trackInfoTask = null;
        
        this.activity.trackInfoTitle = item.title;
        // These are the same values as the null-result path of Audio276247TrackInfoListener.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // The new dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        
        this.activity.showDialog(2);
    }
}
