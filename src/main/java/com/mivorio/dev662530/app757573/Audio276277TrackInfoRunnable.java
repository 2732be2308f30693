/*
 * Shows dialog 2 for one item with no fetched details: dialog 3 is removed, title and description
 * come from the item, and the other fields are blank.
 */
package com.mivorio.dev662530.app757573;

final class Audio276277TrackInfoRunnable implements Runnable {
    final Audio276277 activity;
    final AudioItem item;

    Audio276277TrackInfoRunnable(Audio276277 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio276277.resetTrackInfo(this.activity);
        // Here refreshTrackInfoView runs before the fields are assigned, while the listener path
        // calls it after populateTrackInfoFields.
        Audio276277.refreshTrackInfoView(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio276277.populateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
