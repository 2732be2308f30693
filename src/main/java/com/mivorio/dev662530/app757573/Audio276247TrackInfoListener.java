/*
 * Puts a finished tag read for one audio item into the Audio276247 screen's shared fields after
 * removing dialog 3 and dropping pendingTrackItem, then clears trackInfoTask and shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276247TrackInfoListener implements TrackInfoListener {

    final Audio276247 activity;
    final AudioItem item;

    Audio276247TrackInfoListener(Audio276247 audio, AudioItem audioitem) {
        this.activity = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if(trackinfo != null)
        {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        } else
        {
            // A null tag result leaves artist, album and year empty rather than holding an earlier
            // item's values.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The new dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoTask = null;
        // Shown last, once every field above is set for this item.
        this.activity.showDialog(2);
    }
}
