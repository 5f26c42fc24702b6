package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the configured market link, choosing the store URI for the current platform.
 */
public class Market116185 {
    /**
     * Run the intent
     */
	public void runIntent(Context ctx) {
        String data = ctx.getApplicationContext().getResources().getString(R.string.Market116185_sublink);
        if (MarketLinks.isAmazon()) {
            // ==== AMAZON APPSTORE ====
            String id = MarketLinks.getAmazonId(data);
            // An empty Amazon id opens nothing and shows a toast instead.
            if (id.length() > 0) {
                MarketLinks.openMarketLink(ctx,
                        "amzn://apps/" + id,
                        "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(ctx,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isCustomStore()) {
            String url = MarketLinks.getCustomStoreUrl(ctx, data);
            // A null or empty custom URL is skipped silently, with no toast, unlike the Amazon
            // branch.
            if (url != null && !url.equals("")) {
                MarketLinks.openMarketLink(ctx, url, url);
            }
        } else {
            // ==== GOOGLE PLAY ====
            MarketLinks.openMarketLink(ctx,
                    "market://" + data,
                    (!data.startsWith("details?") && !data.startsWith("developer?")) ?
                            "http://play.google.com/store/" + data :
                            "http://play.google.com/store/apps/" + data);
        }
	}
}
