package com.mivorio.dev627071.app635327;

import android.os.Environment;

/**
 * The cache's settings and where it may write.
 */
final class CacheSettings {
    /** Whether a track keeps its downloaded mark while its file is still in the cache. */
    static boolean autoDeleteEnabled = true;
    /** Whether tracks queued for the cache are downloaded as soon as a screen checks them. */
    static boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    static boolean isAutoDeleteEnabled() {
        return autoDeleteEnabled;
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    /** The cache lives on external storage, which must be mounted writable. */
    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
