/*
 * Checks which store link Market116185.runIntent opens for each MarketLinks.store setting. Each
 * test registers fake activities in the package manager for the URI schemes it needs, then reads
 * the next started activity. MarketLinks.store is static, so tests that change it rely on the
 * After method to restore GOOGLE_PLAY. When no registered activity accepts the link, the expected
 * outcome is either the unable_to_open_market_link toast or, for CUSTOM with no address, nothing
 * at all.
 */
package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market116185Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void publishedOnPlay() {
        MarketLinks.store = MarketLinks.GOOGLE_PLAY;
    }

    private void handle(String scheme) {
        // Adds a fake activity that accepts VIEW with the DEFAULT category for the given scheme
        // only, so intent resolution finds a handler for that scheme and no other.
        ComponentName handler = new ComponentName("store.app", "store.app." + scheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null when runIntent started no activity.
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void playLinkOpensTheStoreApp() {
        handle("market");
        new Market116185().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev627071.app635327", opened());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        handle("http");
        new Market116185().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev627071.app635327", opened());
    }

    @Test
    public void withNothingToOpenTheLinkAToastSaysSo() {
        // No handler is registered for any scheme.
        new Market116185().runIntent(app);
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonBuildOpensTheAmazonStore() {
        MarketLinks.store = MarketLinks.AMAZON;
        handle("amzn");
        new Market116185().runIntent(app);
        assertEquals("amzn://apps/android?p=com.mivorio.dev627071.app635327", opened());
    }

    @Test
    public void amazonLinkWithoutAnAppIdOnlyShowsAToast() {
        MarketLinks.store = MarketLinks.AMAZON;
        handle("amzn");
        handle("http");
        // With a developer-page sublink on the Amazon store, nothing opens and only the toast
        // appears, even though amzn and http both have handlers.
        new Market116185().runIntent(withSublink("developer?id=Mivorio"));
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customStoreWithoutAnAddressOpensNothing() {
        MarketLinks.store = MarketLinks.CUSTOM;
        handle("http");
        new Market116185().runIntent(app);
        assertNull(opened());
        assertNull(ShadowToast.getLatestToast());
    }

    /** The app, with another store sublink in its resources. */
    private Context withSublink(String sublink) {
        Resources base = app.getResources();
        @SuppressWarnings("deprecation")
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market116185_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
