// Stand-in for an ad platform's SDK and its adapter, which are not part of this project. The
// network knows the units listed in its ad_init params (unit_ids, comma-separated); a load of one
// of them fills with an ad object laid out along the platform's mapping path, any other unit fails
// with NO_FILL. Showing adds the ad's view and a close view to the container.
package com.velmera.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velmera.impl.params.VelmeraAppOpenPlatformParamsImpl;
import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.impl.params.VelmeraNativePlatformParamsImpl;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.adapter.VelmeraAdapterBase;
import com.velmera.media.adapter.VelmeraAppOpenAdapter;
import com.velmera.media.adapter.VelmeraNativeAdAdapter;
import com.velmera.media.adapter.listener.VelmeraAppOpenAdapterListener;
import com.velmera.media.adapter.listener.VelmeraNativeAdAdapterListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class StubAdapterBase extends VelmeraAdapterBase implements VelmeraAppOpenAdapter, VelmeraNativeAdAdapter {
    /** Each platform's init params, as its SDK keeps them once initialised. */
    private static final Map<String, Bundle> NETWORKS = new ConcurrentHashMap<>();
    /** What the adapters were told: "label unit win|loss price", "label unit destroy", "label unit load extras". */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /** Whether the platforms' SDKs must be called on the main thread (init and load fail off it); their init then completes on a thread of their own. */
    public static volatile boolean mainThreadOnly;

    private String unitId;
    private Object ad;

    /** The ad object of this platform, as JSON, from the material: app name, package, title, description, image, link, icon. */
    protected abstract String layout(VelmeraAdFormat format, String[] material);

    private String label() {
        return getClass().getSimpleName().replace("Adapter", "");
    }

    @Override
    public void initializes(VelmeraInitAdapterParamsImpl params, Activity activity, OnCompletionListener listener) {
        Bundle extra = params.getCustomExtraParameters();
        if (extra.getString("app_id") == null || offMainThread()) {
            listener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, "no app_id, or not on the main thread");
            return;
        }
        NETWORKS.put(label(), extra);
        if (mainThreadOnly) {
            new Thread(() -> listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, "ok")).start();
        } else {
            listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, "ok");
        }
    }

    private static boolean offMainThread() {
        return mainThreadOnly && Looper.myLooper() != Looper.getMainLooper();
    }

    /** The ad of a known unit, or null. */
    private Object fill(VelmeraNativePlatformParamsImpl params, VelmeraAdFormat format) {
        Bundle network = NETWORKS.get(label());
        unitId = params.getUnitId();
        EVENTS.add(label() + " " + unitId + " load " + params.getLocalExtra() + " " + params.getCustomExtra());
        if (network == null || offMainThread() || !Arrays.asList(network.getString("unit_ids", "").split(",")).contains(unitId)) {
            return null;
        }
        String[] material = {network.getString("app_name"), network.getString("package_name"), label() + " title " + unitId,
                "description of " + unitId, "img/" + unitId + ".png", "app://" + unitId, "icon/" + unitId + ".png"};
        ad = new Gson().fromJson(layout(format, material), Map.class);
        return ad;
    }

    private Bundle loadExtra() {
        Bundle extra = new Bundle();
        extra.putString("currency", "CNY");
        return extra;
    }

    @Override
    public void loadAppOpenAd(VelmeraAppOpenPlatformParamsImpl params, Activity activity, VelmeraAppOpenAdapterListener listener) {
        if (fill(params, VelmeraAdFormat.APPOPEN) == null) {
            listener.onAppOpenAdLoadFailed(null, VelmeraAdapterError.NO_FILL);
        } else {
            listener.onAppOpenAdLoaded(loadExtra(), ad);
        }
    }

    @Override
    public void loadNativeAd(VelmeraNativePlatformParamsImpl params, Activity activity, VelmeraNativeAdAdapterListener listener) {
        if (fill(params, VelmeraAdFormat.NATIVE) == null) {
            listener.onNativeAdLoadFailed(null, VelmeraAdapterError.NO_FILL);
        } else {
            listener.onNativeAdLoaded(loadExtra(), ad);
        }
    }

    @Override
    public void showAppOpenAd(VelmeraAppOpenPlatformParamsImpl params, Activity activity, VelmeraAppOpenAdapterListener listener) {
        ViewGroup container = params.getContainer();
        if (container == null || !isReady()) {
            listener.onAppOpenAdDisplayFailed(null, VelmeraAdapterError.AD_NOT_READY);
            return;
        }
        TextView adView = new TextView(container.getContext());
        adView.setText(params.getAdInfo().getTitle());
        adView.setOnClickListener(v -> listener.onAppOpenAdClicked(null));
        TextView closeView = new TextView(container.getContext());
        closeView.setText("Close");
        closeView.setOnClickListener(v -> {
            container.removeView(adView);
            container.removeView(closeView);
            listener.onAppOpenAdHidden(null);
        });
        container.addView(adView);
        container.addView(closeView);
        listener.onAppOpenAdDisplayed(null);
    }

    @Override
    public void onBidingCallback(boolean win, VelmeRaLossInfo info) {
        EVENTS.add(label() + " " + unitId + (win ? " win " : " loss ") + info.getPrice());
    }

    @Override
    public Boolean shouldInitializeOnUiThread() {
        return mainThreadOnly;
    }

    @Override
    public Boolean shouldLoadAdsOnUiThread(VelmeraAdFormat format) {
        return mainThreadOnly;
    }

    @Override
    public Boolean shouldShowAdsOnUiThread(VelmeraAdFormat format) {
        return true;
    }

    @Override
    public Boolean shouldDestroyOnUiThread() {
        return true;
    }

    @Override
    public boolean isReady() {
        return ad != null;
    }

    @Override
    public void destroy() {
        ad = null;
        EVENTS.add(label() + " " + unitId + " destroy");
    }
}
