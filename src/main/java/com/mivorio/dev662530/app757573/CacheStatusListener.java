package com.mivorio.dev662530.app757573;

/**
 * Told each time the status of a cache entry is set.
 */
public interface CacheStatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}
