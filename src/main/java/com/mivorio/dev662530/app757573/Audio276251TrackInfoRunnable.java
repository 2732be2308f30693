package com.mivorio.dev662530.app757573;

/**
 * Fallback that shows the item's own title and description with every other track-info field
 * cleared, the same as the null-info path in Audio276251TrackInfoListener.
 */
final class Audio276251TrackInfoRunnable implements Runnable {
    final Audio276251 owner;
    final AudioItem item;

    Audio276251TrackInfoRunnable(Audio276251 audio276251, AudioItem audioItem) {
        owner = audio276251;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
