/*
 * Application subclass that installs MultiDex before anything else runs. onCreate turns leak
 * watching off and caches resources and the application context in static fields. It then builds
 * two holder singletons and runs the app initializer, so these exist before any component starts.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;

    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes from secondary dex files load during
        // startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Reading the singleton instances creates them at startup
        AppManager appManager = AppManager.Holder.INSTANCE;
        AppInitializer.init(this);
        AppRegistry appRegistry = AppRegistry.Holder.INSTANCE;
    }
}
