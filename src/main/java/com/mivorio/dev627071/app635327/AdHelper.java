package com.mivorio.dev627071.app635327;

/**
 * Stand-in for the ad network: no ad service is reachable here, so no ad is ever loaded or shown.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Starts the ad network at application start; there is none to start.
     */
    static void init() {
    }
}
