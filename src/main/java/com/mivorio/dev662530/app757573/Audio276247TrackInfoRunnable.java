package com.mivorio.dev662530.app757573;

final class Audio276247TrackInfoRunnable
    implements Runnable {

    final Audio276247 this$0;
    final AudioItem val$item;

    Audio276247TrackInfoRunnable(Audio276247 audio, AudioItem audioitem) {
        super();
        this.this$0 = audio; // Audio276247.this;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackItem = null;
        
        // The task is dropped before the fields are reset.
        this.this$0.trackInfoTask = null;
        
        this.this$0.trackInfoTitle = val$item.title;
        // Only the item's title and description are kept; every other field is blanked.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        // The new dialog opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        
        this.this$0.showDialog(2);
    }
}
