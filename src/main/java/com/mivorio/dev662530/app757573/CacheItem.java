package com.mivorio.dev662530.app757573;

/**
 * One entry of the audio cache: the file a URL is stored in and how far its download got.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** File name inside the cache directory; empty until a download is started. */
    public String path = "";
    public int progress;
    public CacheState state = CacheState.NONE;
    /** The file was downloaded in full. */
    public boolean complete;

    /**
     * Returns a new entry that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
