package com.mivorio.dev662530.app757573;

/**
 * The status of a live stream, as its server's status page gives it: listener counts, whether the
 * stream is online, its bitrate and the title now playing. Built by TrackInfoFetchTask.
 */
public class LoadResult {

    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one result that stands for "nothing was loaded"; callers compare against it by identity.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The title now playing, or "" when the server gives none. */
    public String getSongTitle() {
        return songTitle;
    }
}
