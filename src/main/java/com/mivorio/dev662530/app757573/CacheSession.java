package com.mivorio.dev662530.app757573;

/**
 * Access to the audio cache: entries by URL, their status and the files they are stored in.
 */
public interface CacheSession {

    CacheItem getItem(String url);

    /** Directory the cached files are stored in. */
    String getCacheDirPath();

    void setListener(CacheStatusListener listener);

    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItem.CacheState status);

    /** Sets the status and tells the listener. */
    void setStatus(String url, CacheItem.CacheState status);

    /** Stores the file name of the entry; getFilePath then returns it inside the cache directory. */
    void setPath(String url, String fileName);

    void setComplete(String url, boolean complete);

    boolean hasItem(String url);

    /** The entry is marked complete (its file may still be gone). */
    boolean isCached(String uri);

    /** NONE for an unknown URI. */
    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getPartialPath(String uri);

    /** A file name for a new download of the URI. */
    String generateFileName(String uri);
}
