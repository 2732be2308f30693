package com.mivorio.dev662530.app757573;

final class TrackInfoResultListener implements TrackInfoListener {
    final Audio276284 owner;
    final AudioItem item;
    TrackInfoResultListener(final Audio276284 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Clears earlier info first. A null result gives empty artist, album and year rather than
     * leaving old values. The views are updated before the dialog is prepared and shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
