package com.mivorio.dev662530.app757573;

import android.content.Context;

class TestPlaylists {
    static Playlist threeTracks(Context context) {
        Playlist p = new Playlist();
        p.items.add(new AudioItem("One", "http://127.0.0.1/1.mp3", false));
        p.items.add(new AudioItem("Two", "http://127.0.0.1/2.mp3", false));
        p.items.add(new AudioItem("Three", "http://127.0.0.1/3.mp3", false));
        return p;
    }
}
