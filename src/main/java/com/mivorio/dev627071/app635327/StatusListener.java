package com.mivorio.dev627071.app635327;

/**
 * Told each time the cache sets a track's state.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
