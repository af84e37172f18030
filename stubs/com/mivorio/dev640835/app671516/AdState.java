/*
 * Stand-in for the ad service's interstitial states: when the caller's action runs.
 */
package com.mivorio.dev640835.app671516;

public final class AdState {
    public static final int BEFORE_SHOW = 0;
    public static final int ON_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_DISMISS_AND_FINISH = 3;

    private AdState() {
    }
}
