package com.mivorio.dev662530.app757573;

final class Audio276240$18 implements Runnable {
    final Audio276240 owner;
    final AudioItem item;

    Audio276240$18(Audio276240 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio276240.access$5100(owner);
        Audio276240.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio276240.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
