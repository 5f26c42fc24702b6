package com.mivorio.dev627071.app635327;

/**
 * The controls a player offers for its current source.
 */
public interface PlaybackControl {

    enum Action {SEEK_TO}

    boolean supports(Action action);

    void seekTo(int milliseconds);
}
