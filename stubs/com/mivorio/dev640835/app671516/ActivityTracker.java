/*
 * Stand-in for the analytics tracker the screens report to: no analytics service is here, so
 * nothing is reported.
 */
package com.mivorio.dev640835.app671516;

import android.app.Activity;

public final class ActivityTracker {

    private ActivityTracker() {
    }

    public static void onStopped(Activity activity) {
    }
}
