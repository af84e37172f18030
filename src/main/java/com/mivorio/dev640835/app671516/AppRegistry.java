/*
 * Uses the same lazy holder idiom as AppManager: one AppRegistry per process, created when
 * Holder.INSTANCE is first read.
 */
package com.mivorio.dev640835.app671516;

/**
 * Application-wide singleton, created on first read of Holder.INSTANCE, after
 * AppInitializer.init has run.
 */
public final class AppRegistry {

    private AppRegistry() {
    }

    public static final class Holder {
        public static final AppRegistry INSTANCE = new AppRegistry();
    }
}
