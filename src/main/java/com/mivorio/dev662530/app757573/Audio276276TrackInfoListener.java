/*
 * Turns the file lookup for one Audio276276 item into the info dialog and swaps the progress
 * dialog for dialog 2. Title and path come from the item and artist, album and genre from the
 * TrackInfo, while the description stays empty.
 */
package com.mivorio.dev662530.app757573;

final class Audio276276TrackInfoListener implements TrackInfoListener {
    
    Audio276276TrackInfoListener(Audio276276 audio276276, AudioItem audioItem) {
        audio = audio276276;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.gettingTrackInfoItem = null;
        audio.infoTitle = item.title;
        // A null TrackInfo leaves those three blank, the same as an asset that could not be
        // opened.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoDescription = "";
        audio.infoPath = item.uri;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }

    final Audio276276 audio;
    final AudioItem item;
}
