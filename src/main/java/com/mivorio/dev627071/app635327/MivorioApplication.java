/*
 * An application class that installs MultiDex when its base context is attached. At onCreate it
 * creates an event bus, keeps the resources and application context in static fields, reads the
 * PlayerModule and AnalyticsModule holders and calls AdHelper.init.
 */
package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class MivorioApplication extends AirBopApplication {
    /**
     * Static, and null until onCreate runs; after that they hold values for the life of the
     * process.
     */
    private static Resources resources;
    private static Context appContext;

    private Bus busInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs right after super.attachBaseContext, before onCreate, so classes
        // in secondary dex files can be loaded once onCreate runs.
        MultiDex.install(this);

    }


    /**
     * Called when the application starts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        busInstance = new Bus();

        // Initialize resources
        resources = this.getResources();
        appContext = getApplicationContext();

        // Modules: reading the singletons creates them at startup
        PlayerModule playerModule = PlayerModule.Holder.INSTANCE;

        AdHelper.init();

        AnalyticsModule analyticsModule = AnalyticsModule.Holder.INSTANCE;
    }

}
