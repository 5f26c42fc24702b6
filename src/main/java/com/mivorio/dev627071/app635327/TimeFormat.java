package com.mivorio.dev627071.app635327;

import java.util.Locale;

/**
 * Playing times as the screens show them.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss" for a time in ms, e.g. 83000 gives "1:23". */
    static String formatTime(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
