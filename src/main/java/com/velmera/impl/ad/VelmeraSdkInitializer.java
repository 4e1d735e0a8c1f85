/*
 * Initialises the SDK from a cached config and from a network config request, then starts the ad
 * platforms. initAd applies the cached config synchronously and then posts the network request.
 * When the cache succeeds, the caller hears success once and the network result is applied
 * silently. Every applied config, whether cached or fetched, goes through applyConfig. It records
 * the config version and passes the config's extra map to each subsystem. A successful network
 * response is also written back to preferences, so preloadCache and later starts can reuse it.
 */
package com.velmera.impl.ad;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.velmera.NetCallback;
import com.velmera.common.log.scheduler.LogScheduler;
import com.velmera.common.utils.ThreadPools;
import com.velmera.core.VelmeraConfig;
import com.velmera.core.loader.AdxLoader;
import com.velmera.core.manager.AdManager;
import com.velmera.core.net.NetManager;
import com.velmera.core.risk.StartActivityMonitor;
import com.velmera.core.shell.AdxDexSdkManager;
import com.velmera.core.wrapper.AdLoadWrapper;
import com.velmera.media.VelmeraAdInit;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.Logger;
import com.velmera.media.model.BaseBean;
import com.velmera.media.model.config.ConfigBean;
import com.velmera.sdk.VelmeraInitConfig;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.sdk.VelmeraSdkInitListener;
import com.velmera.utils.VelmeraReportUtils;
import com.velmera.utils.VelmeraUtils;
import com.velmera.utils.GsonUtils;
import com.velmera.utils.sp.VelmeRaSpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VelmeraSdkInitializer implements VelmeraAdInit {
    private static final String TAG = "VelmeraInitImpl";
    private static final String CACHE_KEY = "velmera_config";

    /**
     * Static and overwritten by each applied config, so the next request sends the version the SDK
     * already holds.
     */
    private static long configVersion = 0L;

    /**
     * With 3, the first request drops it to 2 and each failed request schedules a retry while it
     * stays above 0, so a caller gets at most three attempts.
     */
    private int initRetries;

    boolean sdkInitialized;

    public VelmeraSdkInitializer() {
        this.initRetries = 3;
        this.sdkInitialized = false;
    }

    private void requestInit(final VelmeraInitConfig config, final VelmeraSdkInitListener listener) {
        Map<String, Object> init = new HashMap<>();
        // A missing application id fails without sending a request or using up a retry.
        if (config.getApplicationId() == null) {
            if (listener != null) {
                listener.onSdkInitCallback(false, VelmeraAdapterError.BAD_REQUEST);
            }
            return;
        }
        init.put("application_id", config.getApplicationId());
        init.put("config_version", configVersion);
        Logger.i(TAG, "init request net " + configVersion);
        initRetries--;
        NetManager.requestConfig(init, new NetCallback<BaseBean<ConfigBean>>() {

            @Override
            public void onSuccess(BaseBean<ConfigBean> responseBean) {
                try {
                    // A 200 response with null data returns without calling the listener; any
                    // other code only logs, with no callback and no retry.
                    if (responseBean != null && responseBean.getCode() == 200) {
                        if (responseBean.getData() != null) {
                            // The raw message is cached, not the parsed bean, so saveConfig can
                            // store its data field as JSON text.
                            saveConfig(responseBean.getMessage());
                            applyConfig(responseBean.getData(), listener, false);
                            initPlatforms();
                        }
                        return;
                    }
                    Logger.i(TAG, "init request no data " + (responseBean != null ? responseBean.getCode() : -1));
                } catch (Throwable t) {
                    Logger.i(TAG, "init request error: " + t.getMessage());
                    VelmeraReportUtils.adError(new VelmeraAdapterError(2008, t.getMessage()), t);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                VelmeraSdkConfiguration.Instance.logger.iLog(TAG, "init error: " + code + "; message: " + message);
                // The listener hears every failed attempt, so it may get false before a later
                // retry succeeds.
                if (listener != null)
                    listener.onSdkInitCallback(false, new VelmeraAdapterError(code, message));
                if (initRetries > 0) {
                    // Retries after 10 seconds with the same config and listener.
                    ThreadPools.postDelayed(TAG, () -> {
                        requestInit(config, listener);
                    }, 10000L);
                }
            }
        });
    }

    private static void applyConfig(ConfigBean configBean, VelmeraSdkInitListener listener, Boolean isCache) {
        VelmeraSdkConfiguration.Instance.logger.iLog(TAG, "sdk init success" + (isCache ? " with cache" : " with net"));
        // Updated before the subsystems are configured, so any request built afterwards sends this
        // version.
        configVersion = configBean.getConfigVersion();

        // parse and apply config
        VelmeraConfig.applyConfig(configBean);
        // Each subsystem reads its own settings from the same extra map.
        NetManager.updateConfig(configBean.getExtra());
        ThreadPools.updateConfig(configBean.getExtra());
        LogScheduler.updateConfig(configBean.getExtra());
        VelmeraReportUtils.initParams(configBean.getExtra());
        AdManager.updateConfig(configBean.getExtra());
        AdLoadWrapper.updateConfig(configBean.getExtra());
        AdxDexSdkManager.getInstance().updateConfig(configBean.getExtra());
        handleJumpReport(configBean.getExtra());
        // Success is reported only after every subsystem has taken the new config.
        if (listener != null) {
            listener.onSdkInitCallback(true, null);
        }
    }

    private static void handleJumpReport(Map<String, Object> extra) {
        // The monitor is enabled only when is_jump_report converts to exactly 1; any other value,
        // or a null map, disables it.
        if (extra != null && VelmeraUtils.safeToInt(extra.get("is_jump_report")) == 1) {
            StartActivityMonitor.init(VelmeraSdkConfiguration.getApplication(), clickInfo -> {
                Intent intent = new Intent(clickInfo.getAction());
                String source = clickInfo.getType().name();
                String method = clickInfo.getMethod();
                // Package resolution is moved onto the executor so the monitor's callback does not
                // run it.
                ThreadPools.getExecutor().execute(() -> {
                    ComponentName componentName = intent.getComponent();
                    Uri uri = intent.getData();
                    String targetPackage = "";
                    String targetActivity = "";

                    // An explicit component gives package and class directly; otherwise the
                    // intent's package is used, and resolveActivity fills the package only if it
                    // is still empty, but always sets the activity name.
                    if (componentName != null) {
                        targetPackage = componentName.getPackageName();
                        targetActivity = componentName.getClassName();
                    } else {
                        String pkg = intent.getPackage();
                        if (!TextUtils.isEmpty(pkg)) {
                            targetPackage = pkg;
                        }
                        try {
                            ResolveInfo resolveInfo = VelmeraSdkConfiguration.getApplication().getPackageManager()
                                    .resolveActivity(intent, 0);
                            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                                if (TextUtils.isEmpty(targetPackage)) {
                                    targetPackage = resolveInfo.activityInfo.packageName;
                                }
                                targetActivity = resolveInfo.activityInfo.name;
                            }
                        } catch (Throwable ignored) {
                            // ignore
                        }
                    }

                    // Every key is always present: missing values become empty strings, so the
                    // report has a fixed shape.
                    Map<String, Object> map = new HashMap<>();
                    map.put("source", source);
                    map.put("method", method);
                    map.put("target_package", targetPackage);
                    map.put("target_activity", targetActivity);
                    map.put("deeplink", uri == null ? "" : uri.toString());
                    map.put("action", intent.getAction() == null ? "" : intent.getAction());
                    VelmeraReportUtils.adClickData(map);
                });
            });
        } else {
            StartActivityMonitor.setEnabled(false);
        }
    }

    private void initPlatforms() {
        AdxLoader.initPlatforms(
                VelmeraSdkConfiguration.Instance.logger,
                null,
                results -> {
                    try {
                        // A null or empty result list is neither logged nor reported.
                        if (results == null || results.isEmpty()) {
                            return;
                        }
                        List<String> successPlatforms = new ArrayList<>();
                        Map<String, String> map = new HashMap<>();
                        results.forEach(item -> {
                            // Items without a result are skipped; every other platform goes into
                            // the report map as success when it has no error, or as the error
                            // message otherwise.
                            if (item.getResult() == null) return;
                            if (item.getResult().isSuccess()) {
                                successPlatforms.add(item.getResult().getPlatform());
                            }
                            map.put(
                                    item.getResult().getPlatform(),
                                    item.getResult().getError() == null ? "success" : item.getResult().getError().getMessage()
                            );
                        });
                        VelmeraSdkConfiguration.Instance.logger.iLog(TAG, "sdk initPlatform success: " + String.join(",", successPlatforms));
                        VelmeraReportUtils.allInit(map);
                    } catch (Throwable e) {
                        VelmeraSdkConfiguration.Instance.logger.eLog(TAG, "initConfig error: " + e.getMessage());
                        VelmeraReportUtils.adError(new VelmeraAdapterError(2009, e.getMessage()), e);
                    }
                }
        );
    }

    private void saveConfig(String content) {
        if (!TextUtils.isEmpty(content)) {
            // Runs on the executor; empty content saves nothing, and a message that is not JSON or
            // lacks data is logged and the old cache is kept.
            ThreadPools.getExecutor().execute(() -> {
                try {
                    VelmeRaSpUtil.put(CACHE_KEY, new JSONObject(content).getString("data"));
                } catch (Exception e) {
                    VelmeraSdkConfiguration.Instance.logger.eLog(TAG, "saveConfig error: " + e.getMessage());
                }
            });
        }
    }

    private void initFromCache(VelmeraSdkInitListener listener) {
        try {
            // Empty initParams means no config has been applied yet, so the cached copy is parsed
            // and applied, and applyConfig reports success.
            if (VelmeraConfig.initParams.isEmpty()) {
                String cache = VelmeRaSpUtil.getString(CACHE_KEY);
                if (!TextUtils.isEmpty(cache)) {
                    applyConfig(GsonUtils.fromJson(cache, ConfigBean.class), listener, true);
                }
            } else {
                // Config already present, for example from preloadCache, so success is reported
                // without applying it again.
                listener.onSdkInitCallback(true, null);
            }
            // Platforms start only if some config is present by now; with no cache and no prior
            // config, only a network success starts them.
            if (!VelmeraConfig.initParams.isEmpty()) {
                initPlatforms();
            }
        } catch (Exception e) {
            VelmeraSdkConfiguration.Instance.logger.eLog(TAG, "initCacheConfig error: " + e.getMessage());
        }
    }

    public static void preloadCache() {
        // Uses a plain thread and no listener, so it only fills VelmeraConfig ahead of initAd.
        new Thread(() -> {
            try {
                String cache = VelmeRaSpUtil.getString(CACHE_KEY);
                if (!TextUtils.isEmpty(cache)) {
                    ConfigBean configCacheBean = GsonUtils.fromJson(cache, ConfigBean.class);
                    // A cache that parses to null is dropped and nothing is applied.
                    if (configCacheBean == null) {
                        return;
                    }
                    applyConfig(configCacheBean, null, true);
                    Logger.iInner(TAG, "init preload cache");
                } else {
                    Logger.iInner(TAG, "init preload no cache");
                }
            } catch (Exception e) {
                Logger.iInner(TAG, "init preload error: " + e.getMessage());
            }
        }).start();
    }

    @Override
    public void initAd(final VelmeraInitConfig config, final VelmeraSdkInitListener listener) {
        // Runs synchronously, so sdkInitialized is already set when the next line reads it.
        this.initFromCache((state, error) -> {
            if (state) {
                this.sdkInitialized = true;
                if (listener != null) {
                    listener.onSdkInitCallback(true, error);
                }
            }
        });

        // Example: with a usable cache the listener gets true once, and the network request then
        // refreshes the config with a null listener, so its failures are not forwarded; without a
        // cache the network result goes to the listener.
        this.requestInit(config, this.sdkInitialized ? null : listener);
    }
}
