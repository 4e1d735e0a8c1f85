/*
 * Runs one native load from config entries to a kept winner. loadAds builds a PlatformNative per
 * unit and hands them all to LoaderDispatcher, whose callback sorts loaded units from failed ones
 * and calls startBidding. Bidding ends in onBiddingWon or onBiddingFailed, and both call
 * notifyLosers for every unit still in the loaded map, so each loaded unit ends either as
 * currentPlatform or destroyed. maxBidPrice, topBidUnit and priceScale are shared between the load
 * callback and the bidding steps and are reset when a load starts. currentPlatform stays set until
 * destroy, and isReady, notifyWin and notifyLoss act on it.
 */
package com.velmera.core.wrapper;

import android.app.Activity;
import android.os.Bundle;

import com.velmera.AdLoadHelper;
import com.velmera.AdRequest;
import com.velmera.AdRequestHolder;
import com.velmera.BiddingRecord;
import com.velmera.NetCallback;
import com.velmera.PlatformUnit;
import com.velmera.common.utils.ThreadPools;
import com.velmera.core.VelmeraConfig;
import com.velmera.core.loader.processor.Loader;
import com.velmera.core.loader.processor.LoaderDispatcher;
import com.velmera.core.loader.processor.LoaderHelper;
import com.velmera.core.net.NetManager;
import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.impl.params.VelmeraNativePlatformParamsImpl;
import com.velmera.media.Logger;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeRaPlatform;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.adapter.VelmeraAdapterBase;
import com.velmera.media.adapter.VelmeraNativeAdAdapter;
import com.velmera.media.adapter.listener.VelmeraNativeAdAdapterListener;
import com.velmera.media.model.BaseBean;
import com.velmera.media.model.bidding.BiddingBean;
import com.velmera.media.model.bidding.BiddingParams;
import com.velmera.media.model.bidding.BidingUnitData;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.utils.ActivityUtils;
import com.velmera.utils.FlagUtils;
import com.velmera.utils.VelmeraReportUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The native wrapper: loads native ads from several platforms in parallel and picks one winner by
 * server bidding, local bidding, or a fallback to the highest local price, as AppOpenWrapper does
 * for app-open. Losers are notified and destroyed; the winner is handed to the app, which shows
 * it itself.
 */
public class AdFormatWrapper extends AdLoadWrapper<VelmeraNativeAdAdapter, AdRequest> {

    /**
     * The unit handed to the app after bidding; onBiddingWon sets it, destroy clears it, and
     * notifyLosers reads it to name the winning platform.
     */
    protected PlatformNative currentPlatform;
    /**
     * Highest price times priceScale among this load's loaded units; it drives local bidding, and
     * times 1.2, rounded, it is the loss price when no unit wins, e.g. 100 gives 120.
     */
    double maxBidPrice = Double.MIN_VALUE;
    /**
     * Unit data of the unit that holds maxBidPrice, or null until a loaded unit beats the start
     * value.
     */
    private BidingUnitData topBidUnit;
    /**
     * Scale of that top unit, applied to its price when local bidding picks it.
     */
    private double priceScale = 1;
    /**
     * Times one bidding round: reset per load, begun in startBidding and finished on a win or a
     * failure; its report params go with every allBiding report here.
     */
    private final BiddingRecord biddingRecord = new BiddingRecord();

    public AdFormatWrapper(VelmeraAdFormat format) {
        super(format);
    }

    @Override
    public void loadAds(final AdRequest request, List<ConfigUnitBean> configs) {
        // Clears the last load's bidding state so that an earlier top price cannot win this round.
        biddingRecord.reset();
        maxBidPrice = Double.MIN_VALUE;
        topBidUnit = null;
        // Units come only from config entries whose platform has an adapter class, so the list is
        // empty when none has one or configs is empty.
        List<PlatformUnit> units = createUnits(request, configs);
        if (units.isEmpty()) {
            // The app hears of the failure on the thread pool, and does not hear of it if the
            // wrapper was destroyed meanwhile.
            ThreadPools.run("AdFormatWrapper loadFail", () -> {
                if (!destroyed && request.listener != null)
                    request.listener.onAdLoadFail(request.getPlacement(), VelmeraAdapterError.BAD_REQUEST);
            });
            VelmeraReportUtils.allBiding(request.getAdInfo(), biddingRecord.getReportParams(), new VelmeraAdapterError(1000,
                    "load platform empty"));
            log("load " + format.getLabel() + " create platform empty");
            return;
        }
        List<PlatformNative> platforms = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (PlatformUnit unit : units) {
            platforms.add(new PlatformNative(unit));
            labels.add(unit.label);
        }
        log("load " + format.getLabel() + " create platform " + labels);
        Map<String, String> requestPlatform = new HashMap<>();
        // The requested platforms are reported as one comma-joined label list, e.g. CSJ,GDT.
        requestPlatform.put("request_platform", String.join(",", labels));
        VelmeraReportUtils.allLoadRequest(request.getAdInfo(), requestPlatform);
        // Every unit loads under the timeout for this format and placement; the callback then
        // reads each unit's loaded flag, which the load success path sets.
        LoaderDispatcher.getInstance().dispatch(platforms, VelmeraConfig.getTimeout(request.getFormat(), request.getPlacement()), results -> {
            // Units that failed to load are destroyed; the rest bid, and the top scaled price is kept
            // for local bidding, unrounded as AppOpenWrapper keeps it.
            List<String> loadSuccess = new ArrayList<>();
            List<String> loadError = new ArrayList<>();
            List<BidingUnitData> unitDataList = new ArrayList<>();
            Map<String, PlatformNative> unitDataMap = new HashMap<>();
            for (PlatformNative platform : platforms) {
                PlatformUnit<VelmeraNativeAdAdapter> unit = platform.platformUnit;
                // Units that failed or did not finish are destroyed now and take no part in
                // bidding.
                if (!unit.loaded) {
                    loadError.add(unit.label);
                    platform.destroy();
                    continue;
                }
                unitDataList.add(unit.getUnitData());
                // Keyed by unit id, so that a bidding answer can be matched back to its loader.
                unitDataMap.put(unit.unitId, platform);
                loadSuccess.add(unit.label);
                // Example: price 50 at scale 1.2 gives 60, which replaces a top of 55; on a tie
                // the earlier unit stays on top.
                if (unit.getPrice() * unit.priceScale > maxBidPrice) {
                    maxBidPrice = unit.getPrice() * unit.priceScale;
                    topBidUnit = unit.getUnitData();
                    priceScale = unit.priceScale;
                }
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("load_success", String.join(",", loadSuccess));
            params.put("load_error", String.join(",", loadError));
            VelmeraReportUtils.allLoad(request.getAdInfo(), params);
            // With no loaded unit the app gets NO_FILL, and nothing is left to destroy.
            if (unitDataMap.isEmpty()) {
                ThreadPools.run("AdFormatWrapper cache empty loadFail", () -> {
                    if (!destroyed && request.listener != null)
                        request.listener.onAdLoadFail(request.getPlacement(), VelmeraAdapterError.NO_FILL);
                    VelmeraReportUtils.allBiding(request.getAdInfo(), biddingRecord.getReportParams(), VelmeraAdapterError.NO_FILL);
                });
            } else if (destroyed) {
                notifyLosers(unitDataMap, Math.round(maxBidPrice * 1.2));
                VelmeraReportUtils.allBiding(request.getAdInfo(), biddingRecord.getReportParams(), VelmeraAdapterError.LOAD_DESTROY);
            } else {
                startBidding(request, unitDataList, unitDataMap);
            }
        });
    }

    /**
     * True only when a top unit exists and is among this round's loaded units, which any local
     * pick needs.
     */
    private boolean topUnitLoaded(Map<String, PlatformNative> unitDataMap) {
        return topBidUnit != null && unitDataMap.containsKey(topBidUnit.getAdUnitId());
    }

    private void startBidding(final AdRequest request, final List<BidingUnitData> units, final Map<String, PlatformNative> unitDataMap) {
        biddingRecord.begin();
        // With local bidding on for this format and placement, the server is skipped and the top
        // scaled price wins.
        if (VelmeraConfig.isLbEnabled(request.getFormat(), request.getPlacement()) && topUnitLoaded(unitDataMap)) {
            applyBidPrice(request, unitDataMap);
            return;
        }
        // Server bidding sends every loaded unit's data, and its answer must name one of those
        // units.
        NetManager.request(new BiddingParams(request.getPlacement(), request.getExtra(), format.getLabel(), units), new NetCallback<BaseBean<BiddingBean>>() {
            @Override
            public void onSuccess(BaseBean<BiddingBean> baseBean) {
                BidingUnitData unitData;
                // A win needs code 200, a winning ad and that ad's unit among the loaded ones; an
                // answer that arrives after destroy goes to the failure path.
                if (!destroyed && baseBean != null && baseBean.getCode() == 200 && baseBean.getData() != null
                        && (unitData = baseBean.getData().getWinningAd()) != null && unitDataMap.containsKey(unitData.getAdUnitId())) {
                    onBiddingWon(unitData, unitDataMap, request);
                } else {
                    // A null response is reported with code -5213 and a fixed message.
                    onBiddingFailed(unitDataMap, request, baseBean == null ? -5213 : baseBean.getCode(), baseBean == null ? "biding ad not find" : baseBean.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // A failed request falls back to the local top unit only with the fallback flag
                // on, the wrapper alive and the top unit loaded.
                if (biddingFallbackEnabled && !destroyed && topUnitLoaded(unitDataMap)) {
                    applyBidPrice(request, unitDataMap);
                } else {
                    onBiddingFailed(unitDataMap, request, code, message);
                }
            }
        });
    }

    private void applyBidPrice(AdRequest request, Map<String, PlatformNative> unitDataMap) {
        // Keeps the raw price as the origin and sets the scaled, rounded price, e.g. 50 at scale
        // 1.2 becomes 60; the losers are then told this unscaled origin.
        topBidUnit.setOriginPrice(topBidUnit.getPrice());
        topBidUnit.setPrice(Math.round(topBidUnit.getOriginPrice() * priceScale));
        onBiddingWon(topBidUnit, unitDataMap, request);
    }

    private void onBiddingFailed(Map<String, PlatformNative> unitDataMap, AdRequest request, int code, String message) {
        // After destroy the app is not told, but the report and the loser cleanup still run.
        VelmeraAdapterError error = destroyed ? VelmeraAdapterError.BIDDING_DESTROY : new VelmeraAdapterError(code, message);
        if (!destroyed)
            ThreadPools.run("AdFormatWrapper biding failure", () -> {
                log("load " + format.getLabel() + " load win error: " + message);
                if (request.listener != null) request.listener.onAdLoadFail(request.getPlacement(), error);
            });
        biddingRecord.finish();
        VelmeraReportUtils.allBiding(request.getAdInfo(), biddingRecord.getReportParams(), error);
        // No unit won, so every loaded unit is destroyed and told a loss price of
        // round(maxBidPrice * 1.2).
        notifyLosers(unitDataMap, Math.round(maxBidPrice * 1.2));
    }

    private void onBiddingWon(BidingUnitData unitData, Map<String, PlatformNative> unitDataMap, AdRequest request) {
        // The winner is removed first to keep it out of the loser loop, and currentPlatform is set
        // before notifyLosers so the losers learn which platform won.
        PlatformNative ad = unitDataMap.remove(unitData.getAdUnitId());
        currentPlatform = ad;
        ad.platformUnit.setPrice(unitData.getPrice());
        ad.platformUnit.setOriginPrice(unitData.getOriginPrice());
        // With adx off, the winner's adapter is told at once that it won, along with the server's
        // second price.
        if (!VelmeraConfig.adxEnabled)
            ((VelmeraAdapterBase) ad.adapter).onBidingCallback(true, new VelmeRaLossInfo(VelmeRaPlatform.getByLabel(ad.platformUnit.label), unitData.getSecondPrice()));
        // The ad info is captured before the hop, so the app gets this round's winner.
        VelmeraAdInfo adInfo = ad.platformUnit.getAdInfo();
        ThreadPools.run("AdFormatWrapper biding success", () -> {
            if (request.listener != null) request.listener.onAdLoad(adInfo);
        });
        biddingRecord.finish();
        // The winner's own report extras join the bidding report.
        biddingRecord.getReportParams().putAll(ad.platformUnit.reportExtras);
        VelmeraReportUtils.allBiding(adInfo, biddingRecord.getReportParams(), null);
        log("load " + biddingRecord.getId() + " " + format.getLabel() + " binding win: " + ad.platformUnit.label);
        // Losers are told the winner's origin price.
        notifyLosers(unitDataMap, unitData.getOriginPrice());
    }

    private void notifyLosers(Map<String, PlatformNative> unitDataMap, double lossPrice) {
        VelmeRaPlatform winner = currentPlatform == null ? VelmeRaPlatform.Other : VelmeRaPlatform.getByLabel(currentPlatform.platformUnit.label);
        for (PlatformNative ad : unitDataMap.values()) {
            ((VelmeraAdapterBase) ad.adapter).onBidingCallback(false, new VelmeRaLossInfo(winner, lossPrice));
            ad.destroy();
        }
    }

    @Override
    public void destroy(AdRequestHolder request) {
        // A second destroy is ignored; super sets destroyed, which the load and bidding callbacks
        // check.
        if (destroyed) return;
        super.destroy(request);
        PlatformNative current = currentPlatform;
        // The destroy report uses the kept ad's info, or the request's info when nothing won.
        VelmeraReportUtils.adDestroy(current == null ? request.getAdInfo() : current.platformUnit.getAdInfo());
        if (current != null) {
            log("load " + format.getLabel() + " destroy");
            current.destroy();
            currentPlatform = null;
        }
    }

    @Override
    public boolean isReady() {
        try {
            PlatformNative current = currentPlatform;
            // Any exception from the adapter counts as not ready.
            return current != null && current.adapter.isReady();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void notifyWin(double price) {
        // Win and loss notices reach only a kept winner; with none they are dropped.
        PlatformNative current = currentPlatform;
        if (current != null) {
            VelmeraReportUtils.winNotice(true, current.platformUnit.getAdInfo(), new VelmeRaLossInfo(price));
            ((VelmeraAdapterBase) current.adapter).onBidingCallback(true, new VelmeRaLossInfo(price));
        }
    }

    @Override
    public void notifyLoss(VelmeRaLossInfo info) {
        PlatformNative current = currentPlatform;
        if (current != null && info != null) {
            VelmeraReportUtils.winNotice(false, current.platformUnit.getAdInfo(), info);
            ((VelmeraAdapterBase) current.adapter).onBidingCallback(false, info);
        }
    }

    /**
     * Adapts one native unit to the Loader interface: it loads, or after destroy() destroys.
     */
    static class PlatformNative implements Loader<Bundle> {
        private static final String logTag = "PlatformNativeLoad";
        private final VelmeraNativeAdAdapter adapter;
        private final PlatformUnit<VelmeraNativeAdAdapter> platformUnit;
        /**
         * Shared by the success, failure and exception paths and passed to each load report.
         */
        private final AtomicBoolean loadReportPending = new AtomicBoolean(true);
        /**
         * destroy() switches this to DESTROY, after which the same loader runs the adapter's
         * destroy instead of a load.
         */
        private LoadOperation operation = LoadOperation.LOAD;

        PlatformNative(PlatformUnit<VelmeraNativeAdAdapter> platformUnit) {
            this.adapter = platformUnit.adapter;
            this.platformUnit = platformUnit;
        }

        @Override
        public ThreadMode getThreadMode() {
            VelmeraAdapterBase base = (VelmeraAdapterBase) adapter;
            // The adapter decides for each operation; null or false means a background thread.
            Boolean flag = operation == LoadOperation.LOAD ? base.shouldLoadAdsOnUiThread(platformUnit.adFormat) : base.shouldDestroyOnUiThread();
            return Boolean.TRUE.equals(flag) ? ThreadMode.MAIN : ThreadMode.ASYNC;
        }

        @Override
        public void execute(LoaderCallback<Bundle> callback) {
            // A destroy reports success with no bundle.
            if (operation == LoadOperation.DESTROY) {
                adapter.destroy();
                callback.onSuccess(null);
                return;
            }
            VelmeraNativeAdAdapterListener listener = new VelmeraNativeAdAdapterListener() {
                @Override
                public void onNativeAdLoaded(Bundle extra, Object nativeAd) {
                    // The bidding time is stamped on the adapter's callback thread, before the
                    // hop.
                    platformUnit.bidingTime = FlagUtils.getBidingTime();
                    ThreadPools.run("onNativeAdLoaded", () -> {
                        // A load without a bundle keeps the unit's existing currency and revenue.
                        if (extra != null) {
                            platformUnit.currency = extra.getString("currency");
                            platformUnit.setRevenue(extra.getDouble("revenue"));
                            platformUnit.applyBundle(extra);
                        }
                        // Material is read from the platform ad through the unit's field mapping;
                        // only then is the unit marked loaded, which the dispatch callback reads.
                        AdLoadHelper.load(nativeAd, platformUnit.getAdInfo(), platformUnit.fieldMapping, (order, adInfo) -> {
                            platformUnit.loaded = true;
                            platformUnit.order = order;
                            callback.onSuccess(extra);
                            VelmeraReportUtils.adLoad(loadReportPending, adInfo, platformUnit.reportExtras, null);
                        });
                    });
                }

                @Override
                public void onNativeAdLoadFailed(Bundle extra, VelmeraAdapterError error) {
                    ThreadPools.run("onNativeAdLoadFailed", () -> {
                        VelmeraSdkConfiguration.Instance.logger.iLog(logTag, "onNativeAdLoadFailed error: " + (error == null ? "" : error.getMessage()));
                        // A null error becomes AD_NOT_READY, so the dispatcher and the report are
                        // given an error.
                        VelmeraAdapterError failure = error == null ? VelmeraAdapterError.AD_NOT_READY : error;
                        callback.onFailure(extra, failure);
                        VelmeraReportUtils.adLoad(loadReportPending, platformUnit.getAdInfo(), platformUnit.reportExtras, failure);
                    });
                }
            };
            // The platform is initialised through its registered adapter, then this unit's own
            // adapter loads, as for app-open.
            VelmeraInitAdapterParamsImpl adapterParams = VelmeraConfig.initParams.get(platformUnit.label);
            VelmeraAdapter registered = VelmeraConfig.adapters.get(platformUnit.label);
            // Without a registered adapter or init params for the label, the unit fails through
            // its own listener, like any other load failure.
            if (registered == null || adapterParams == null) {
                listener.onNativeAdLoadFailed(null, VelmeraAdapterError.NOT_INITIALIZED);
                return;
            }
            // Each step runs on the main thread when the adapter asks for it.
            VelmeraAdapter.OnCompletionListener completionListener = (status, msg) -> {
                // Only a successful init leads to the load; any other status fails the unit.
                if (status == VelmeraAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
                    Runnable load = () -> adapter.loadNativeAd(new VelmeraNativePlatformParamsImpl(platformUnit.unitId, platformUnit.localExtra,
                            platformUnit.customExtra, platformUnit.getAdInfo()), ActivityUtils.getTopActivity(), listener);
                    // The main-thread check here is made for the NATIVE format.
                    if (Boolean.TRUE.equals(((VelmeraAdapterBase) adapter).shouldLoadAdsOnUiThread(VelmeraAdFormat.NATIVE))) {
                        ThreadPools.run("native load in main thread", load);
                    } else {
                        load.run();
                    }
                } else {
                    listener.onNativeAdLoadFailed(null, VelmeraAdapterError.NOT_INITIALIZED);
                }
            };
            // The top activity is taken once, before any thread hop, and passed to init.
            Activity activity = ActivityUtils.getTopActivity();
            if (Boolean.TRUE.equals(registered.shouldInitializeOnUiThread())) {
                ThreadPools.run("platform init main thread", () -> registered.initializes(adapterParams, activity, completionListener));
            } else {
                registered.initializes(adapterParams, activity, completionListener);
            }
        }

        @Override
        public Bundle onException(Throwable e) {
            // Only a failed load is reported; a failed destroy is just logged.
            if (operation == LoadOperation.LOAD) {
                VelmeraReportUtils.adLoad(loadReportPending, platformUnit.getAdInfo(), platformUnit.reportExtras,
                        new VelmeraAdapterError(1000, e.getMessage()));
            }
            VelmeraSdkConfiguration.Instance.logger.eLog(logTag, platformUnit.label + " " + operation + " onException: " + e.getMessage());
            return null;
        }

        void destroy() {
            // Must be set before observing, so that the loader runs the destroy path and
            // getThreadMode asks shouldDestroyOnUiThread.
            operation = LoadOperation.DESTROY;
            // Success is logged only while debugging is on.
            LoaderHelper.observe(this, result -> Logger.iInner(logTag, "load " + platformUnit.label + " destroy success"));
        }
    }
}
