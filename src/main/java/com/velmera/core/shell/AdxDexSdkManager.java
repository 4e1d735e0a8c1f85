package com.velmera.core.shell;

import com.velmera.core.VelmeraConfig;
import com.velmera.media.Logger;
import com.velmera.media.adapter.VelmeraAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Finds platform adapters: the adapter of platform label L is the class
 * com.velmera.adapter.LAdapter, shipped beside the SDK by the app.
 */
public class AdxDexSdkManager {
    private static final String TAG = "AdxDexSdkManager";
    private static final AdxDexSdkManager INSTANCE = new AdxDexSdkManager();

    public static AdxDexSdkManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new instance of the platform's adapter, or null when the app ships none.
     */
    public VelmeraAdapter createAdapter(String label) {
        try {
            return (VelmeraAdapter) adapterClass(label).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Logger.iInner(TAG, "no adapter for " + label + ": " + e);
            return null;
        }
    }

    /**
     * With is_third_preload on, the adapter classes of every configured platform are loaded now
     * instead of at their first use.
     */
    public void updateConfig(Map<String, Object> extra) {
        if (!VelmeraConfig.thirdPreloadEnabled) {
            return;
        }
        for (String label : new ArrayList<>(VelmeraConfig.initParams.keySet())) {
            try {
                adapterClass(label);
            } catch (ClassNotFoundException e) {
                Logger.iInner(TAG, "no adapter to preload for " + label);
            }
        }
    }

    private Class<?> adapterClass(String label) throws ClassNotFoundException {
        return Class.forName("com.velmera.adapter." + label + "Adapter");
    }
}
