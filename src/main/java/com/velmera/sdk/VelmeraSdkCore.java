package com.velmera.sdk;

import android.app.Application;

import com.velmera.impl.ad.VelmeraSdkInitializer;
import com.velmera.utils.ActivityUtils;

/**
 * The app's entry point: built once on the app's Application, then initialised with the app's id.
 */
public class VelmeraSdkCore {
    private final VelmeraSdkConfiguration configuration = VelmeraSdkConfiguration.Instance;
    private final VelmeraSdkInitializer initializer = new VelmeraSdkInitializer();

    public VelmeraSdkCore(Application application) {
        VelmeraSdkConfiguration.setApplication(application);
        ActivityUtils.init(application);
    }

    public VelmeraSdkConfiguration getVelmeraSdkConfiguration() {
        return configuration;
    }

    /**
     * Fetches and applies the config; the SDK counts as initialised before the app hears success.
     */
    public void initialize(VelmeraInitConfig config, VelmeraSdkInitListener listener) {
        initializer.initAd(config, (success, error) -> {
            if (success) {
                configuration.init = true;
            }
            if (listener != null) {
                listener.onSdkInitCallback(success, error);
            }
        });
    }
}
