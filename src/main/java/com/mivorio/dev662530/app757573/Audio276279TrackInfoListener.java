package com.mivorio.dev662530.app757573;

/**
 * Shows the track dialog from fetched info. Title and description always come from the item, while
 * artist, album and year come from trackInfo.
 */
final class Audio276279TrackInfoListener implements TrackInfoListener {

    Audio276279TrackInfoListener(Audio276279 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo blanks these fields instead of keeping values from an earlier
            // track.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        // The fields are updated first so the dialog shows the new values.
        this$0.showDialog(2);
    }

    final Audio276279 this$0;
    final AudioItem item;
}
