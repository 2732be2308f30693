package com.mivorio.dev662530.app757573;

final class Audio276247TrackInfoListener implements TrackInfoListener {

    final Audio276247 this$0;
    final AudioItem val$item;

    Audio276247TrackInfoListener(Audio276247 audio, AudioItem audioitem) {
        super();
        this.this$0 = audio; // Audio276247.this
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are blanked so the previous track's values do
        // not show.
        if(trackinfo != null)
        {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The new dialog opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        // showingTrackInfo is set before the dialog is shown.
        this.this$0.showDialog(2);
    }
}
