/*
 * Stand-in for the ad service's configuration: the ad slots a banner can fill.
 */
package com.mivorio.dev640835.app671516;

public final class AdConfig {

    private AdConfig() {
    }

    public enum Slot {
        CONTENT
    }
}
