package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The store this build is published in, and opening its links.
 */
final class MarketLinks {
    static final String GOOGLE_PLAY = "google";
    static final String AMAZON = "amazon";
    static final String CUSTOM = "custom";

    /** The build's store: Google Play unless the build is made for another. */
    static String store = GOOGLE_PLAY;

    private MarketLinks() {
    }

    static boolean isAmazon() {
        return AMAZON.equals(store);
    }

    static boolean isCustomStore() {
        return CUSTOM.equals(store);
    }

    /**
     * The Amazon link part for a Play sublink such as details?id=x ("android?p=x"), or "" when the
     * sublink names no app.
     */
    static String getAmazonId(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = sublink.startsWith("details?") ? uri.getQueryParameter("id") : null;
        return id == null || id.isEmpty() ? "" : "android?p=" + id;
    }

    /**
     * The custom store's base address (R.string.custom_store_url) followed by the sublink; empty
     * when the build names no custom store.
     */
    static String getCustomStoreUrl(Context context, String sublink) {
        String base = context.getString(R.string.custom_store_url);
        return base.isEmpty() ? "" : base + sublink;
    }

    /**
     * Opens the first of the store link and the web address that some activity handles, or shows
     * unable_to_open_market_link when none is.
     */
    static void openMarketLink(Context context, String uri, String fallbackUrl) {
        for (String link : new String[] {uri, fallbackUrl}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
