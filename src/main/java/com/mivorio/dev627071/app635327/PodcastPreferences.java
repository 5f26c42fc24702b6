/*
 * Reads the player type stored by name under "player_type" in the default preferences, falling
 * back to STREAM when nothing is stored.
 */
package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's player settings, in the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    @SuppressWarnings("deprecation")
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
