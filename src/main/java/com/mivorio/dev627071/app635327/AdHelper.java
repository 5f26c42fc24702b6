package com.mivorio.dev627071.app635327;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad service is reachable here, so no ad is ever loaded or shown.
 * Content ad places stay empty and the interstitial helper runs its action at once.
 */
public final class AdHelper {

    /** The interstitial helper, which never has an ad. */
    static final InterstitialHelperBase interstitial = new InterstitialHelperBase() {
        @Override
        protected int getState() {
            return AdState.NONE;
        }

        @Override
        protected boolean prepare(Activity activity) {
            return false;
        }

        @Override
        protected boolean canShowAd(Activity activity) {
            return false;
        }

        @Override
        protected boolean isLoaded() {
            return false;
        }
    };

    private AdHelper() {
    }

    /**
     * Starts the ad network at application start; there is none to start.
     */
    static void init() {
    }

    /** Puts a content ad in the screen's place for it; with no ad, the place stays empty. */
    static void setupContentAd(Activity activity, LinearLayout place) {
    }

    /** Lets a screen that comes back load its ads again. */
    static void resetAds() {
    }

    /** Clears the interstitial's state after it closed or was passed over. */
    static void resetState() {
    }
}
