package com.mivorio.dev662530.app757573;

/**
 * Removes the progress dialog and shows the track dialog with the item's own title and
 * description.
 */
final class Audio276279TrackInfoRunnable implements Runnable {

    Audio276279TrackInfoRunnable(Audio276279 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoItem = null;
        this$0.trackInfoTask = null;
        // Unlike the fetched path, artist, album and year are always blank here.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The fields are updated before showDialog so the dialog shows these values.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio276279 this$0;
    final AudioItem item;
}
