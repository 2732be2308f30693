package com.mivorio.dev662530.app757573;

import android.media.MediaPlayer;

/**
 * Controls of the prepared player of AudioService, with what the current track allows.
 */
public class PlaybackController {

    public enum PlayCapability {
        SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackController(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean supports(PlayCapability capability) {
        return (capability == PlayCapability.SEEK_TO) && seekable;
    }

    public void seekTo(int millis) {
        player.seekTo(millis);
    }
}
