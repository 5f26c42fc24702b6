package com.mivorio.dev627071.app635327;

/**
 * Told the tags a file lookup found, or null when the file could not be read.
 */
interface TrackInfoCallback {
    void onInfoLoaded(TrackInfo info);
}
