package com.velmera.core.wrapper;

import com.velmera.AdRequest;
import com.velmera.AdRequestHolder;
import com.velmera.PlatformUnit;
import com.velmera.core.shell.AdxDexSdkManager;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.utils.VelmeraUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The base of a format's wrapper: it loads one request's units, picks a winner and keeps it.
 *
 * @param <A> the format's adapter type
 * @param <R> the request type
 */
public abstract class AdLoadWrapper<A, R extends AdRequestHolder> {
    /**
     * Whether a failed bidding request falls back to the best locally loaded unit
     * (is_bidding_fallback in the served extra).
     */
    protected static volatile boolean biddingFallbackEnabled = false;

    protected final VelmeraAdFormat format;
    protected volatile boolean destroyed = false;

    public AdLoadWrapper(VelmeraAdFormat format) {
        this.format = format;
    }

    public static void updateConfig(Map<String, Object> extra) {
        if (extra != null) {
            biddingFallbackEnabled = VelmeraUtils.safeToInt(extra.get("is_bidding_fallback")) == 1;
        }
    }

    public abstract void loadAds(R request, List<ConfigUnitBean> configs);

    public abstract boolean isReady();

    public abstract void notifyWin(double price);

    public abstract void notifyLoss(VelmeRaLossInfo info);

    /**
     * Formats that the app shows itself, such as native, have no show path here.
     */
    public void showAd(R request) {
        log("show " + format.getLabel() + " is not done by the SDK");
    }

    public void destroy(AdRequestHolder request) {
        destroyed = true;
    }

    protected void log(String msg) {
        VelmeraSdkConfiguration.Instance.logger.iLog(format.getLabel() + "Wrapper", msg);
    }

    /**
     * A unit per config entry whose platform has an adapter, each with its own adapter instance.
     */
    @SuppressWarnings("unchecked")
    protected List<PlatformUnit> createUnits(AdRequest request, List<ConfigUnitBean> configs) {
        List<PlatformUnit> units = new ArrayList<>();
        for (ConfigUnitBean config : configs) {
            VelmeraAdapter adapter = AdxDexSdkManager.getInstance().createAdapter(config.getPlatform());
            if (adapter != null) {
                units.add(new PlatformUnit<>((A) adapter, config, request));
            }
        }
        return units;
    }
}
