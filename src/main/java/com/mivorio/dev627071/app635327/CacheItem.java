package com.mivorio.dev627071.app635327;

/**
 * What the cache knows of one track: its state, whether its file is downloaded, where the file is
 * and its priority.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STOPPED,
        STREAMING,
        PLAYING,
        PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int priority;

    /** The item of a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
