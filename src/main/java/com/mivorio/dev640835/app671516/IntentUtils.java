package com.mivorio.dev640835.app671516;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app: in the browser, or in the store this build is published in, with
 * the store's web page as the fallback.
 */
public final class IntentUtils {
    private static final String STORE_WEB_PREFIX = "://play.google.com/store/";

    /**
     * The store this build is published in: "play", "amazon" or "alternate". Read from
     * R.string.market when first needed.
     */
    static String market;

    private IntentUtils() {
    }

    private static String getMarket() {
        // Read on first use through AppInitializer's context, which must be set by then or this
        // throws NullPointerException.
        if (market == null) {
            market = AppInitializer.appContext.getString(R.string.market);
        }
        return market;
    }

    public static boolean isAmazonMarket() {
        return "amazon".equals(getMarket());
    }

    public static boolean isAlternateMarket() {
        return "alternate".equals(getMarket());
    }

    /**
     * The app id of a "details?id=..." store link; "" for any other link.
     */
    public static String getAmazonAppId(String link) {
        String prefix = "details?id=";
        // For example, "details?id=com.x.y&hl=en" gives "com.x.y" and "details?id=com.x.y" gives
        // it whole. A null link, or one starting any other way, gives "".
        if (link != null && link.startsWith(prefix)) {
            String appId = link.substring(prefix.length());
            int end = appId.indexOf('&');
            return end == -1 ? appId : appId.substring(0, end);
        }
        return "";
    }

    /**
     * The alternate store's page for the app a store link names, or null when the link names no
     * app or no alternate store is set.
     */
    public static String getAlternateMarketLink(Context context, String link) {
        String appId = getAmazonAppId(link);
        String storeLink = context.getString(R.string.alternate_market_link);
        // An empty app id or an empty alternate-store resource both mean there is no page;
        // otherwise the id is appended as it is.
        if (appId.length() == 0 || storeLink.length() == 0) {
            return null;
        }
        return storeLink + appId;
    }

    /**
     * Opens the store link in the store app, or the web link when no app takes the store link.
     */
    public static void openMarketLink(Context context, String marketUri, String webFallbackUri) {
        try {
            context.startActivity(viewIntent(context, marketUri));
        } catch (ActivityNotFoundException e) {
            // If no browser takes the fallback either, that ActivityNotFoundException goes up to
            // the caller.
            openInBrowser(context, webFallbackUri);
        }
    }

    /**
     * Throws ActivityNotFoundException when no app takes the URL.
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(viewIntent(context, url));
    }

    /**
     * A store web page (http or https play.google.com/store/...) is special: it opens in the
     * store app.
     */
    public static boolean isSpecialUrl(String url) {
        return url.startsWith("http" + STORE_WEB_PREFIX) || url.startsWith("https" + STORE_WEB_PREFIX);
    }

    /**
     * Opens a store web page as a market:// link, with the page itself as the fallback. Returns
     * whether the URL was handled.
     */
    public static boolean openSpecialUrl(Activity activity, String url) {
        String link = url.substring(url.indexOf(STORE_WEB_PREFIX) + STORE_WEB_PREFIX.length());
        if (link.startsWith("apps/")) {
            link = link.substring("apps/".length());
        }
        // A bare store root leaves nothing to open, so the caller is told the URL wasn't handled.
        if (link.length() == 0) {
            return false;
        }
        try {
            openMarketLink(activity, "market://" + link, url);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that isn't an activity needs FLAG_ACTIVITY_NEW_TASK,
        // since there is no task to add it to.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
