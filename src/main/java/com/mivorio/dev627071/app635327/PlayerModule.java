package com.mivorio.dev627071.app635327;

/**
 * The player's process-wide module. Its one instance is created the first time Holder is read,
 * which MivorioApplication does at start-up.
 */
public final class PlayerModule {

    private PlayerModule() {
    }

    static final class Holder {
        static final PlayerModule INSTANCE = new PlayerModule();
    }
}
