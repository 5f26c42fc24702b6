package com.mivorio.dev627071.app635327;

/**
 * A cache of downloaded tracks, keyed by the track's uri.
 */
public interface CacheLoader {
    void setStatus(String uri, CacheItem.CacheState state);

    void setPriority(String uri, int priority);

    void setStatusWithPriority(String uri, int priority, CacheItem.CacheState state);

    void setDownloaded(String uri, boolean downloaded);

    void setPath(String uri, String path);

    void setListener(StatusListener listener);

    CacheItem.CacheState getStatus(String uri);

    CacheItem getItem(String uri);

    String getPath(String uri);

    /** A path for the uri's file in the cache folder. */
    String createPath(String uri);

    boolean contains(String uri);

    String getCachePath();

    /** The name of the uri's file in the cache, or "" when it has none. */
    String getFileName(String uri);

    /** Whether the uri's file is marked downloaded. */
    boolean isCached(String uri);
}
