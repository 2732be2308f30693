package com.mivorio.dev662530.app757573;

/**
 * How a track is played by default: streamed, or downloaded to the cache first and then played.
 * Stored by name under DEFAULT_PLAY_MODE (see PodcastPreferences).
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
