package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market135263
{
    public void runIntent(Context context) {
        Resources appResources = context.getApplicationContext().getResources();
        String link = appResources.getString(R.string.Market135263_sublink);

        if (IntentUtils.isAmazonMarket()) {
            String appID = IntentUtils.getAmazonAppId(link);
            // An empty ID cannot form a link, so the user sees a toast instead.
            if (appID.length() > 0) {
                String marketLink = "amzn://apps/" + appID;
                String browserLink = "http://www.amazon.com/gp/mas/dl/" + appID;

                IntentUtils.openMarketLink(context, marketLink, browserLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentUtils.isAlternateMarket()) {
            String alternateLink = IntentUtils.getAlternateMarketLink(context, link);
            // A null or empty alternate link does nothing.
            if (alternateLink != null && !alternateLink.equals("")) {
                IntentUtils.openMarketLink(context, alternateLink, alternateLink);
            }
        } else {
            String marketLink = "market://" + link;

            String webLink;
            if (!link.startsWith("details?") && !link.startsWith("developer?"))
            {
                webLink = "http://play.google.com/store/" + link;
            }
            else
            {
                webLink = "http://play.google.com/store/apps/" + link;
            }

            IntentUtils.openMarketLink(context, marketLink, webLink);
        }
    }
}
