/*
 * Stand-in for the ad service's banner: no ad network is here, so no banner ever loads and the
 * ad layout stays empty. Interstitials never show; finishing one only clears the pending state.
 */
package com.mivorio.dev640835.app671516;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBanner {

    private AdBanner() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        loadBanner(activity, adLayout, AdConfig.Slot.CONTENT);
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.Slot slot) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }

    /** Ends the pending interstitial, so the next one may be shown. */
    public static void finishInterstitial() {
        InterstitialHelperBase.pending = false;
    }

}
