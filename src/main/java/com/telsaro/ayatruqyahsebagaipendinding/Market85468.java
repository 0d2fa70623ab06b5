package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market85468 {
    public void runIntent(Context context) {
        final Resources resources = context.getApplicationContext().getResources();
        String sublink = resources.getString(R.string.Market85468_sublink);
        if (MarketLinks.isAmazonBuild()) {
            String asin = MarketLinks.extractAmazonId(sublink);
            // With no extractable ID the launch is skipped and a short toast tells the user.
            if (asin.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.usesCustomStoreLink()) {
            String storeUri = MarketLinks.resolveStoreLink(context, sublink);
            // If resolution yields null or an empty string, nothing opens and no message appears.
            if ((storeUri != null)&&(!storeUri.equals(""))) {
                MarketLinks.openMarketLink(context, storeUri, storeUri);
            }
        } else {
            // App and developer links live under /store/apps/ on the web fallback
            MarketLinks.openMarketLink(context, "market://" + sublink,
                    sublink.startsWith("details?") || sublink.startsWith("developer?") ?
                            "http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
        }
    }
}
