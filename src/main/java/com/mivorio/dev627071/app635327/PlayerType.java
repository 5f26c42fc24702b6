package com.mivorio.dev627071.app635327;

/**
 * How the player gets a remote track: streamed as it plays.
 */
enum PlayerType {
    STREAM
}
