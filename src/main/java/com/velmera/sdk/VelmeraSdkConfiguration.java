package com.velmera.sdk;

import android.app.Application;

import com.velmera.media.Logger;

/**
 * The SDK's process-wide state: the app's Application, the logger, and whether init succeeded.
 */
public class VelmeraSdkConfiguration {
    public static final VelmeraSdkConfiguration Instance = new VelmeraSdkConfiguration();

    private static Application application;

    public final Logger logger = new Logger();

    volatile boolean init;

    public static Application getApplication() {
        return application;
    }

    static void setApplication(Application app) {
        application = app;
    }

    public boolean isInit() {
        return init;
    }
}
