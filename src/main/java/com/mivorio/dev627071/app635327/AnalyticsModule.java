package com.mivorio.dev627071.app635327;

/**
 * Stand-in for the analytics module: no analytics service is reachable here, so the singleton that
 * MivorioApplication creates at start-up records and sends nothing.
 */
public final class AnalyticsModule {

    private AnalyticsModule() {
    }

    static final class Holder {
        static final AnalyticsModule INSTANCE = new AnalyticsModule();
    }
}
