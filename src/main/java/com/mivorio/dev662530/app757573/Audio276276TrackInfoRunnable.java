package com.mivorio.dev662530.app757573;

final class Audio276276TrackInfoRunnable implements Runnable {
    
    Audio276276TrackInfoRunnable(Audio276276 audio276276, AudioItem audioItem) {
        audio = audio276276;
        item = audioItem;
    }

    /**
     * Same outcome as Audio276276TrackInfoListener with a null TrackInfo, except the task is dropped before
     * the fields are set.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTask = null;
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoDescription = "";
        audio.infoPath = item.uri;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio276276 audio;
    final AudioItem item;
}
