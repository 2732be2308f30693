package com.mivorio.dev662530.app757573;

final class Audio276277TrackInfoListener implements TrackInfoListener {
    final Audio276277 this$0;
    final AudioItem val$item;

    Audio276277TrackInfoListener(Audio276277 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio276277.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info == null) {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        } else {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio276277.populateTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio276277.refreshTrackInfoView(this.this$0);
        this.this$0.showDialog(2);
    }
}
