/*
 * When run, closes dialog 3 on the owning Audio276240 screen and sets its track info fields from
 * the captured item's title and description, blanking artist, album, year and shoutcast text, then
 * shows dialog 2.
 */
package com.mivorio.dev662530.app757573;

final class Audio276240TrackInfoRunnable implements Runnable {
    final Audio276240 owner;
    final AudioItem item;

    Audio276240TrackInfoRunnable(Audio276240 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both pending references are cleared before any field is written.
        owner.pendingTrackItem = null;
        owner.pendingTrackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
