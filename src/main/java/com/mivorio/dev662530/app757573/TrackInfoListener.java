package com.mivorio.dev662530.app757573;

/**
 * Receives the tags of a file or asset track on the main thread; null when the file has none or
 * cannot be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
