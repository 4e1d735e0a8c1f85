/*
 * Loads one native ad for one placement through the SDK's format wrapper. The caller sets a
 * listener and extras, then calls loadAd. Validation and config lookup run on a ThreadPools task,
 * and each failure is sent to the listener. When the checks pass, an AdFormatWrapper loads the ad
 * from the placement's configured platforms. The wrapper is then used for readiness, win and loss
 * notices, and teardown. The loading and destroyed flags are atomics because loadAd and destroy
 * change them from posted tasks while isReady reads them from the caller's thread.
 */
package com.velmera.impl.ad;

import android.os.Bundle;

import com.velmera.AdLoadListener;
import com.velmera.AdRequest;
import com.velmera.common.utils.ThreadPools;
import com.velmera.core.VelmeraConfig;
import com.velmera.core.wrapper.AdFormatWrapper;
import com.velmera.core.wrapper.AdLoadWrapper;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdLoadNative;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.adapter.VelmeraNativeAdAdapter;
import com.velmera.media.model.config.ConfigPositionBean;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.sdk.VelmeraSdkCore;
import com.velmera.utils.VelmeraReportUtils;
import com.velmera.utils.VelmeraUtils;
import com.velmera.utils.FlagUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeAdLoader implements VelmeraAdLoadNative {
    protected final String requestId;
    protected final VelmeraAdFormat adFormat;
    protected final String placementId;
    protected AdLoadListener adListener;
    /**
     * Set by the first posted load that reaches the compareAndSet; no shown code clears it, so any
     * later loadAd task skips the config checks and returns silently.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    private final VelmeraSdkCore sdkCore;
    private final AdRequest adRequest;
    /**
     * Stays null until a load passes every config check, so before that winNotice and lossNotice
     * do nothing and isReady returns false.
     */
    private AdLoadWrapper<VelmeraNativeAdAdapter, AdRequest> adapterWrapper;

    public NativeAdLoader(String placementId, VelmeraSdkCore sdkCore) {
        this.requestId = FlagUtils.generateHybridUUID();
        this.placementId = placementId;
        this.sdkCore = sdkCore;
        this.adFormat = VelmeraAdFormat.NATIVE;
        // adListener is still null here, so the request starts without a listener until
        // setAdListener fills it in.
        this.adRequest = new AdRequest(placementId, this.adListener, this.adFormat, this.requestId);
    }

    @Override
    public void setAdListener(AdLoadListener listener) {
        this.adListener = listener;
        // Both references must match, because loadAd reports some failures through adListener and
        // others through adRequest.listener.
        adRequest.listener = listener;
    }

    @Override
    public void loadAd() {
        // Runs on the caller's thread, so an invalid placement fails at once and nothing is
        // posted.
        if(!VelmeraUtils.isValidString(this.placementId)){
            if (this.adRequest.listener != null) {
                this.adRequest.listener.onAdLoadFail(
                        this.adRequest.getPlacement(),
                        VelmeraAdapterError.BAD_REQUEST
                );
            }
            return;
        }
        ThreadPools.post(
                "VelmeraNativeImpl loadAd",
                () -> {
                    logMessage("loadAd " + this.adFormat.getValue() + " initState " + isSdkReady() + " destroyState: " + destroyed.get() + ";loadState: " + loading.get());
                    // Of these failures, only this one and the destroyed one below are also
                    // reported through allBiding; the config failures further down only notify the
                    // listener.
                    if (!isSdkReady()) {
                        if (this.adListener != null) {
                            this.adListener.onAdLoadFail(this.placementId, VelmeraAdapterError.NOT_INITIALIZED);
                        }
                        VelmeraReportUtils.allBiding(adRequest.getAdInfo(), null, VelmeraAdapterError.NOT_INITIALIZED);
                        return;
                    }
                    if (destroyed.get()) {
                        if (this.adListener != null) {
                            // Unlike the other failures, this one passes a null placement and the
                            // ad-hoc code 1000.
                            this.adListener.onAdLoadFail(null, new VelmeraAdapterError(1000, "ad is destroy"));
                        }
                        VelmeraReportUtils.allBiding(adRequest.getAdInfo(), null, new VelmeraAdapterError(1000, "ad is destroy"));
                        return;
                    }
                    // Only one task can switch the flag from false to true, so two quick loadAd
                    // calls start at most one wrapper load.
                    if (loading.compareAndSet(false, true)) {
                        ConfigPositionBean positionConfig = getPositionConfig(adRequest.getPlacement());
                        // A null entry means the placement is missing from
                        // VelmeraConfig.adPositions, for example before any config has been
                        // applied.
                        if (positionConfig == null) {
                            if (adRequest.listener != null) {
                                adRequest.listener.onAdLoadFail(adRequest.getPlacement(), VelmeraAdapterError.BAD_REQUEST);
                            }
                            return;
                        }
                        List<ConfigUnitBean> platformBeans = positionConfig.getPlatforms();
                        if (platformBeans == null || platformBeans.isEmpty()) {
                            logMessage(adRequest.getFormat().getValue() + " " + adRequest.getPlacement() + " cannot get from net");
                            if (adRequest.listener != null) {
                                adRequest.listener.onAdLoadFail(adRequest.getPlacement(), VelmeraAdapterError.BAD_REQUEST);
                            }
                            return;
                        }
                        // Rejects a placement whose configured format differs from this loader's
                        // format, ignoring case.
                        if (!positionConfig.getFormat().equalsIgnoreCase(adFormat.getValue())) {
                            logMessage(adRequest.getFormat().getValue() + " " + adRequest.getPlacement() + " ad format error");
                            if (adRequest.listener != null) {
                                adRequest.listener.onAdLoadFail(adRequest.getPlacement(), VelmeraAdapterError.BAD_REQUEST);
                            }
                            return;
                        }

                        adapterWrapper = new AdFormatWrapper(adFormat);
                        // The request carries the listener, so load results reach the caller
                        // through the wrapper.
                        adapterWrapper.loadAds(adRequest, platformBeans);
                    }
                }
        );
    }

    @Override
    public void destroy() {
        ThreadPools.post(
                "VelmeraNativeImpl destroy",
                () -> {
                    // Set before the teardown so that a loadAd task running after this one fails
                    // with code 1000 instead of loading.
                    destroyed.set(true);
                    adListener = null;
                    if (adapterWrapper != null) {
                        // Skipped when no load got far enough to create a wrapper.
                        adapterWrapper.destroy(adRequest);
                    }
                    adRequest.release();
                    logMessage("destroy " + adFormat.getValue() + " destroyState:" + destroyed.get());
                }
        );
    }

    @Override
    public void setLocalExtra(Map<String, Object> extra) {
        // Applied to the shared request, so extras should be set before loadAd posts its task.
        this.adRequest.applyLocalExtra(extra);
    }

    @Override
    public void setCustomExtra(Bundle extra) {
        this.adRequest.applyCustomExtra(extra);
    }

    @Override
    public void winNotice(double price) {
        if (this.adapterWrapper != null) {
            this.adapterWrapper.notifyWin(price);
        }
    }

    @Override
    public void lossNotice(VelmeRaLossInfo lossInfo) {
        if (this.adapterWrapper != null) {
            this.adapterWrapper.notifyLoss(lossInfo);
        }
    }

    @Override
    public boolean isReady() {
        // All four conditions must hold: SDK initialised, a load started, not destroyed, and the
        // wrapper reporting a ready ad.
        if (!isSdkReady()) {
            return false;
        }
        if (!loading.get()) {
            return false;
        }
        if (destroyed.get()) {
            return false;
        }
        if (this.adapterWrapper != null) {
            return this.adapterWrapper.isReady();
        }
        return false;
    }

    /**
     * check isSdkInit
     */
    public boolean isSdkReady() {
        // Reads the flag on every call, so it reflects whether config has been applied at that
        // moment.
        return sdkCore.getVelmeraSdkConfiguration().isInit();
    }

    public void logMessage(String msg) {
        sdkCore.getVelmeraSdkConfiguration().logger.iLog(this.adFormat.getValue() + "LoadImpl", msg);
    }

    /**
     * get position conf
     */
    public ConfigPositionBean getPositionConfig(String placementId) {
        // Keyed by placement id; returns null when the placement has no entry.
        return VelmeraConfig.adPositions.get(placementId);
    }
}
