/*
 * Checks single pieces of the app's wiring: the manifest's application class, the preferences
 * fragment hosted in a plain activity, the Glide options, and InterstitialHelperBase.
 * InterstitialHelperBase is driven directly through its static fields and receiver, and through an
 * anonymous subclass whose state sits in a one-element array that the test changes between calls.
 */
package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theManifestStartsMivorioApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
    }

    @Test
    public void preferencesFragmentShowsInAnActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isResumed());
        assertTrue(fragment.getListView().isShown());
    }

    @Test
    public void glideModulePrefersFullQualityBitmaps() {
        Application app = RuntimeEnvironment.getApplication();
        List<DecodeFormat> formats = new ArrayList<>();
        // The anonymous builder records every decode format that applyOptions sets. The list
        // assertion therefore proves there was exactly one call, with PREFER_ARGB_8888, and not
        // merely that this was the last value set.
        new GlideConfiguration().applyOptions(app, new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        });
        assertEquals(List.of(DecodeFormat.PREFER_ARGB_8888), formats);
    }

    @Test
    public void interstitialReceiverSkipsAStateItDoesNotKnowAndTakesThePausedItem() {
        Application app = RuntimeEnvironment.getApplication();
        String stateChanged = "com.mivorio.dev627071.app635327.broadcast.STATE_CHANGED";
        String extra = "com.mivorio.dev627071.app635327.extra.";
        AudioItem item = new AudioItem("gong.wav", "Gong", null, AudioItem.TrackType.ASSET);
        InterstitialHelperBase.registerReceiver(app);
        try {
            // currentItem and waitingForItem are static, so they are set here before the
            // broadcasts. The finally block unregisters the receiver even when an assertion fails.
            InterstitialHelperBase.currentItem = null;
            InterstitialHelperBase.waitingForItem = true;
            // Two STATE_CHANGED broadcasts that the receiver must pass over: one has no STATE
            // extra, and one has the unknown state "Gone". currentItem is still null after both
            // are delivered.
            app.sendBroadcast(new Intent(stateChanged));
            app.sendBroadcast(new Intent(stateChanged).putExtra(extra + "STATE", "Gone"));
            // sendBroadcast only queues delivery on the main looper. idle() runs the receiver
            // before the assertion.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(InterstitialHelperBase.currentItem);

            app.sendBroadcast(new Intent(stateChanged).putExtra(extra + "STATE", "Paused")
                    .putExtra(extra + "CURRENT_ITEM", item));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("gong.wav", InterstitialHelperBase.currentItem.uri);
        } finally {
            InterstitialHelperBase.unregisterReceiver(app);
        }
    }

    @Test
    public void anInterstitialClosingWhenShownAgainRunsItsOwnActionAndKeepsTheNewOne() {
        // The array lets the anonymous subclass read a state that the test changes after
        // construction. A plain local int would have to be effectively final.
        int[] state = {AdState.NONE};
        List<String> ran = new ArrayList<>();
        InterstitialHelperBase ad = new InterstitialHelperBase() {
            @Override
            protected int getState() {
                return state[0];
            }

            @Override
            protected boolean prepare(Activity activity) {
                state[0] = AdState.WILL_LOAD;
                return true;
            }

            @Override
            protected boolean canShowAd(Activity activity) {
                return true;
            }

            @Override
            protected boolean isLoaded() {
                return false;
            }
        };
        // The first show goes through prepare, which sets WILL_LOAD. isLoaded stays false, so no
        // ad counts as loaded.
        ad.show(null, () -> ran.add("first"));
        // Stands for the first ad closing: the next show finds the state CLOSING.
        state[0] = AdState.CLOSING;
        ad.show(null, () -> ran.add("second"));
        // While the state is CLOSING, the second show runs the pending first action and holds back
        // its own.
        assertEquals(List.of("first"), ran);
        // onPause releases the held action, so "second" runs only now.
        ad.onPause();
        assertEquals(List.of("first", "second"), ran);
    }
}
