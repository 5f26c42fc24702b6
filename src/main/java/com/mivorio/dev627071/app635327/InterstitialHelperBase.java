package com.mivorio.dev627071.app635327;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private static AudioServiceReceiver receiver;

    protected abstract int getState();
    protected abstract boolean prepare(Activity activity);
    protected abstract boolean canShowAd(Activity activity);
    protected abstract boolean isLoaded();

    static boolean ready;
    static AudioItem currentItem;
    static boolean waitingForItem;
    static Context appContext;
    boolean enabled = true;

    /**
     * Register a broadcast receiver to find out when the audio service state changes
     */
    static void registerReceiver(Context context) {
        // One receiver is shared by all instances, so a second call while registered does nothing
        // and registrations never stack.
        if (receiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            receiver = new AudioServiceReceiver();
            AudioCacheService.registerLocalReceiver(context, receiver, i);
        }
    }

    /**
     * Unregister a broadcast receiver
     */
    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next registerReceiver call registers
            // again.
            receiver = null;
        }
    }

    private Runnable pendingAction;

    /**
     * Runs the pending action if there is one
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared only after run() returns, so each action runs at most once; if run() throws,
            // the action stays pending.
            pendingAction = null;
        }
    }

    /**
     * Shows the interstitial ad, running the action right away when no ad will be displayed.
     *
     * @param activity Your activity class
     */
    public final boolean show(Activity activity, Runnable action) {
        // Finish up right away if the ad is closing: the closing ad's action runs, not the new one.
        if (getState() == AdState.CLOSING) {
            runPendingAction();
            AdHelper.resetState();
        }

        // Save off the pending action.
        pendingAction = action;

        // Prepare the interstitial ad (current activity will be used in load)
        boolean retval = prepare(activity);

        // A failed prepare or an already counted impression means no ad will follow, so the action
        // runs now instead of waiting for onPause or onStop.
        if (!retval || getState() == AdState.IMPRESSION_COUNTED) {
            // Run the pending action if it was passed.
            runPendingAction();

            // Reset the ad state
            AdHelper.resetState();
        }

        return retval;
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param activity the current activity
     */
    protected void onShown(Activity activity) {}

    protected final void onPause() {
        // Run the pending action if the ad will load or has loaded
        if (getState() == AdState.WILL_LOAD || getState() == AdState.LOADED) {
            // WILL_LOAD also triggers the action here, while onStop waits for LOADED; the state is
            // reset in both cases.
            runPendingAction();
        }

        // Reset the state of the interstitial ads
        AdHelper.resetState();
    }

    protected final void onStop() {
        // Run the pending action if the ad has loaded
        if (getState() == AdState.LOADED) {
            runPendingAction();
        }

        // Reset the state of the interstitial ads
        AdHelper.resetState();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            // Get a description of this state which is the name of the state
            final String state = intent.getStringExtra("com.mivorio.dev627071.app635327.extra.STATE");
            // The extra must be a PlaybackState constant name; a broadcast with none or another
            // string is ignored.
            final AudioService.PlaybackState ps = AudioService.PlaybackState.named(state);
            if (ps == null) {
                return;
            }
            switch (ps) {
                case Paused:
                    // Only the first Paused broadcast after waitingForItem is set captures the
                    // item; later ones leave currentItem unchanged.
                    if (waitingForItem) {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev627071.app635327.extra.CURRENT_ITEM");
                        waitingForItem = false;
                    }
                    break;
            }
        }
    }
}
