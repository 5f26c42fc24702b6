package com.mivorio.dev627071.app635327;

/**
 * The player service.
 */
public class AudioService {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }
}
