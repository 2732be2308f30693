/*
 * Opens the owner's dialog 2 for one item without any tags. It closes dialog 3 and the refresh
 * progress and clears the pending item and task. Only the title and description are filled.
 */
package com.mivorio.dev662530.app757573;

final class Audio276301TrackInfoRunnable
        implements Runnable
{
    final Audio276301 audio;
    final AudioItem item;

    Audio276301TrackInfoRunnable(Audio276301 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.trackInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
