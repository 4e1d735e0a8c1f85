/*
 * Builds one PlatformInit for each platform, from a snapshot of VelmeraConfig.initParams. Each
 * PlatformInit gets the registered adapter, or one created through AdxDexSdkManager and then
 * registered, and the list goes to LoaderDispatcher with VelmeraConfig.initTimeout. Each
 * PlatformInit picks the main thread or the pool from its adapter and turns the adapter's status
 * callback into an InitResult that carries the platform label. A platform with no adapter still
 * gets a loader, which fails at once, so the callback list has an entry for each configured
 * platform.
 */
package com.velmera.core.loader;

import android.app.Activity;

import com.velmera.core.VelmeraConfig;
import com.velmera.core.loader.processor.Loader;
import com.velmera.core.loader.processor.LoaderDispatcher;
import com.velmera.core.loader.processor.LoaderResult;
import com.velmera.core.shell.AdxDexSdkManager;
import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.media.Logger;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Initialises every configured platform at once.
 */
public class AdxLoader {
    private static final String TAG = "AdxLoader";

    /**
     * Takes or creates each platform's adapter, registers it in VelmeraConfig.adapters and
     * initialises it within VelmeraConfig.initTimeout; calls back with one result a platform.
     */
    public static void initPlatforms(Logger logger, Activity activity, Consumer<List<LoaderResult<InitResult>>> callback) {
        List<Loader<InitResult>> loaders = new ArrayList<>();
        // A copy, so a change to initParams during the loop cannot break it; the loaders, and so
        // the results, follow HashMap order, not the order of the configuration.
        for (Map.Entry<String, VelmeraInitAdapterParamsImpl> entry : new HashMap<>(VelmeraConfig.initParams).entrySet()) {
            String label = entry.getKey();
            VelmeraAdapter adapter = VelmeraConfig.adapters.get(label);
            if (adapter == null) {
                // The created adapter is registered so that later lookups reuse this instance; a
                // null result is not stored.
                adapter = AdxDexSdkManager.getInstance().createAdapter(label);
                if (adapter != null) {
                    VelmeraConfig.adapters.put(label, adapter);
                }
            }
            // With no activity given, the top activity is used, which may itself be null.
            loaders.add(new PlatformInit(label, adapter, entry.getValue(), activity != null ? activity : ActivityUtils.getTopActivity()));
        }
        logger.iLog(TAG, "init platforms " + VelmeraConfig.initParams.keySet());
        LoaderDispatcher.getInstance().dispatch(loaders, VelmeraConfig.initTimeout, callback);
    }

    /**
     * Success means exactly that there is no error.
     */
    public static class InitResult {
        private final String platform;
        private final VelmeraAdapterError error;

        InitResult(String platform, VelmeraAdapterError error) {
            this.platform = platform;
            this.error = error;
        }

        public String getPlatform() {
            return platform;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public VelmeraAdapterError getError() {
            return error;
        }
    }

    private static class PlatformInit implements Loader<InitResult> {
        private final String label;
        private final VelmeraAdapter adapter;
        private final VelmeraInitAdapterParamsImpl params;
        private final Activity activity;

        PlatformInit(String label, VelmeraAdapter adapter, VelmeraInitAdapterParamsImpl params, Activity activity) {
            this.label = label;
            this.adapter = adapter;
            this.params = params;
            this.activity = activity;
        }

        @Override
        public ThreadMode getThreadMode() {
            // Only Boolean.TRUE selects the main thread; null, false or a missing adapter runs on
            // the pool.
            return adapter != null && Boolean.TRUE.equals(adapter.shouldInitializeOnUiThread()) ? ThreadMode.MAIN : ThreadMode.ASYNC;
        }

        @Override
        public void execute(LoaderCallback<InitResult> callback) {
            if (adapter == null) {
                // Reuses the not-initialized code, with a message that names the platform.
                VelmeraAdapterError error = new VelmeraAdapterError(VelmeraAdapterError.NOT_INITIALIZED.getCode(), "no adapter for " + label);
                callback.onFailure(new InitResult(label, error), error);
                return;
            }
            // The adapter may answer on any thread and more than once; the dispatcher keeps only
            // the first answer.
            adapter.initializes(params, activity, (status, message) -> {
                if (status == VelmeraAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
                    callback.onSuccess(new InitResult(label, null));
                } else {
                    VelmeraAdapterError error = new VelmeraAdapterError(VelmeraAdapterError.NOT_INITIALIZED.getCode(), message);
                    callback.onFailure(new InitResult(label, error), error);
                }
            });
        }

        @Override
        public InitResult onException(Throwable e) {
            // Code 1000 matches the error that the dispatcher itself attaches to a throw.
            return new InitResult(label, new VelmeraAdapterError(1000, e.getMessage()));
        }
    }
}
