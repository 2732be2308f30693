/*
 * Fills the activity's track-info fields for one item and shows dialog 2 in place of dialog 3.
 * Title and description come from the item. Artist, album and year come from the fetched
 * TrackInfo, or are blank when it is null.
 */
package com.mivorio.dev662530.app757573;

final class Audio276277TrackInfoListener implements TrackInfoListener {
    final Audio276277 activity;
    final AudioItem item;

    Audio276277TrackInfoListener(Audio276277 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio276277.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (info == null) {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        } else {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio276277.populateTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio276277.refreshTrackInfoView(this.activity);
        // Every field is assigned before showDialog(2), so the dialog shows this item's values
        // rather than those of an earlier track.
        this.activity.showDialog(2);
    }
}
