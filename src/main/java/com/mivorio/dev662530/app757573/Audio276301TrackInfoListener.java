/*
 * Handles a track-info lookup result for one item: it closes dialog 3, hides the owner's refresh
 * progress, fills its trackInfo fields and opens dialog 2. A null result leaves artist, album and
 * year blank instead of failing.
 */
package com.mivorio.dev662530.app757573;

final class Audio276301TrackInfoListener implements TrackInfoListener
{
    final Audio276301 audio;
    final AudioItem item;

    Audio276301TrackInfoListener(Audio276301 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Zeroed so the dialog starts at the top, not where the previous item's info was scrolled
        // to.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }
}
