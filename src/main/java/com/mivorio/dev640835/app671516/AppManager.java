/*
 * Builds a single AppManager lazily by the holder idiom: the JVM creates INSTANCE once, when
 * Holder is first initialized.
 */
package com.mivorio.dev640835.app671516;

/**
 * Application-wide singleton, created on first read of Holder.INSTANCE. It must not depend on
 * AppInitializer.init, which runs after it is created.
 */
public final class AppManager {

    private AppManager() {
    }

    public static final class Holder {
        public static final AppManager INSTANCE = new AppManager();
    }
}
