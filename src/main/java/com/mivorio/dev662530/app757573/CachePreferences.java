package com.mivorio.dev662530.app757573;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * The cache lives on external storage, so files can be downloaded or deleted only while it is
     * mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A complete entry stays complete only while its file is still on disk.
     */
    public static boolean isAutoDelete() {
        return true;
    }

    /**
     * Queued entries are downloaded without waiting to be played.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
