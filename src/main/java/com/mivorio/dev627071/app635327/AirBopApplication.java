package com.mivorio.dev627071.app635327;

import android.app.Application;

/**
 * Stand-in for the push service's application base: no push service is reachable here, so it is a
 * plain Application that registers nothing.
 */
public class AirBopApplication extends Application {
}
