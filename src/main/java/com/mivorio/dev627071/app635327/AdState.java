package com.mivorio.dev627071.app635327;

/**
 * The states of an interstitial ad.
 */
final class AdState {
    static final int NONE = 0;
    static final int WILL_LOAD = 1;
    static final int LOADED = 2;
    static final int IMPRESSION_COUNTED = 3;
    static final int CLOSING = 4;

    private AdState() {
    }
}
