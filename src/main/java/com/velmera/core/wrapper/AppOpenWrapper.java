/*
 * Runs one app-open ad request across several ad platforms, picks a single winner, and later shows
 * and tears that winner down. loadAds builds a PlatformAppOpen loader per unit and hands them to
 * LoaderDispatcher under a per-placement timeout. Its callback destroys the units that failed, and
 * the survivors go to bidding, either locally by highest scaled price or through a NetManager
 * request. The winner becomes currentPlatform, which showAd, isReady, notifyWin, notifyLoss and
 * destroy all read, while the losers get a loss callback and are destroyed. Each PlatformAppOpen
 * must be switched to load, show or destroy through setShowParams before its execute runs, and its
 * loaderListener turns adapter callbacks into dispatcher results, reports and show-listener calls.
 */
package com.velmera.core.wrapper;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.velmera.AdLoadHelper;
import com.velmera.AdRequest;
import com.velmera.AdRequestHolder;
import com.velmera.BiddingRecord;
import com.velmera.NetCallback;
import com.velmera.PlatformUnit;
import com.velmera.common.utils.ThreadPools;
import com.velmera.core.VelmeraConfig;
import com.velmera.core.loader.processor.Loader;
import com.velmera.core.loader.processor.Loader.LoadOperation;
import com.velmera.core.loader.processor.Loader.LoaderCallback;
import com.velmera.core.loader.processor.Loader.ThreadMode;
import com.velmera.core.loader.processor.LoaderDispatcher;
import com.velmera.core.loader.processor.LoaderHelper;
import com.velmera.core.loader.processor.LoaderResult;
import com.velmera.core.manager.AdManager;
import com.velmera.core.net.NetManager;
import com.velmera.core.risk.StartActivityMonitor;
import com.velmera.impl.params.VelmeraAppOpenPlatformParamsImpl;
import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeRaPlatform;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.Logger;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.adapter.VelmeraAdapterBase;
import com.velmera.media.adapter.VelmeraAppOpenAdapter;
import com.velmera.media.adapter.listener.VelmeraAppOpenAdapterListener;
import com.velmera.media.model.BaseBean;
import com.velmera.media.model.bidding.BiddingBean;
import com.velmera.media.model.bidding.BiddingParams;
import com.velmera.media.model.bidding.BidingUnitData;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.utils.ActivityUtils;
import com.velmera.utils.VelmeraReportUtils;
import com.velmera.utils.FlagUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the state of one load-then-show cycle for the app-open format; the inherited destroyed
 * flag is rechecked before most listener calls because results arrive on pool threads.
 */
public class AppOpenWrapper extends AdLoadWrapper<VelmeraAppOpenAdapter, AdRequest> {

    /**
     * Loader of the unit that won bidding; assigned in onBiddingWon and set back to null by
     * destroy.
     */
    protected PlatformAppOpen currentPlatform;
    /**
     * Highest getPrice() times priceScale among this round's loaded units; loadAds resets it, and
     * when there is no winner it is the base for the loss price (times 1.2, rounded).
     */
    double maxBidPrice = Double.MIN_VALUE;
    /**
     * Unit data of the unit holding maxBidPrice; local bidding and the bidding-failure fallback
     * both use it as the winner.
     */
    private BidingUnitData topBidUnit;
    /**
     * Scale of the unit that last became top; assigned only when a unit takes the top spot, and
     * applyBidPrice multiplies by it.
     */
    private double priceScale = 1;
    /**
     * Collects the round's report parameters: reset in loadAds, begin when bidding starts, finish
     * once a winner or failure is known.
     */
    private final BiddingRecord biddingRecord = new BiddingRecord();


    public AppOpenWrapper(VelmeraAdFormat format) {
        super(format);
    }

    /**
     * Resets the per-round state, then creates one loader per unit and dispatches them all. When
     * createUnits yields nothing, the listener gets BAD_REQUEST, an empty-platform bidding report
     * is sent, and nothing is dispatched.
     */
    @Override
    public void loadAds(final AdRequest request, List<ConfigUnitBean> configs) {
        // These resets come first because the result step compares against maxBidPrice; a maximum
        // left from an earlier round could keep every new unit from becoming top.
        biddingRecord.reset();
        maxBidPrice = Double.MIN_VALUE;
        topBidUnit = null;
        List<PlatformUnit> units = createUnits(request, configs);
        if (units.isEmpty()) {
            // The failure is posted to the pool, so loadAds returns before the listener hears of
            // it, and destroyed is checked when the task runs.
            ThreadPools.run("AdAppOpenWrapper loadFail", () -> {
                if (!destroyed && request.listener != null)
                    request.listener.onAdLoadFail(request.getPlacement(), VelmeraAdapterError.BAD_REQUEST);
            });
            VelmeraReportUtils.allBiding(request.getAdInfo(), biddingRecord.getReportParams(), new VelmeraAdapterError(1000,
                    "load platform empty"));
            log("load " + format.getLabel() + " create platform empty");
            return;
        }
        List<PlatformAppOpen> platformAppOpens = new ArrayList<>();
        List<Loader<Bundle>> loaders = new ArrayList<>();
        Map<String, String> requestPlatform = new HashMap<>();
        StringBuilder requestInfo = new StringBuilder();
        // Every unit starts in LOAD mode with the request's container and size; the same object
        // goes in both lists because the dispatcher takes Loaders while the result step needs
        // PlatformAppOpen fields.
        for (PlatformUnit unit : units) {
            PlatformAppOpen platformAppOpen = new PlatformAppOpen(unit);
            platformAppOpen.setShowParams(LoadOperation.LOAD, request.container, request.width, request.height);
            platformAppOpens.add(platformAppOpen);
            loaders.add(platformAppOpen);
            // Builds a comma-separated label list, for example units "a" and "b" give "a,b", used
            // for the log line and the request_platform report.
            if (requestInfo.length() > 0) {
                requestInfo.append(",");
            }
            requestInfo.append(unit.label);
        }
        log("load " + format.getLabel() + " create platform " + requestInfo);
        requestPlatform.put("request_platform", requestInfo.toString());
        VelmeraReportUtils.allLoadRequest(request.getAdInfo(), requestPlatform);
        processLoadResults(request, loaders, platformAppOpens);
    }

    private void processLoadResults(AdRequest request, List<Loader<Bundle>> loaders, List<PlatformAppOpen> platformAppOpens) {
        // Success is judged from each unit's loaded flag, which the loader's load callback sets
        // before calling onSuccess.
        LoaderDispatcher.getInstance().dispatch(loaders, VelmeraConfig.getTimeout(request.getFormat(), request.getPlacement()), (List<LoaderResult<Bundle>> results) -> {
            // Drop platforms that failed to load and remember the highest scaled price among the rest
            Iterator<PlatformAppOpen> it = platformAppOpens.iterator();
            List<String> loadSuccess = new ArrayList<>();
            List<String> loadError = new ArrayList<>();
            List<BidingUnitData> unitDataList = new ArrayList<>();
            Map<String, PlatformAppOpen> unitDataMap = new HashMap<>();
            while (it.hasNext()) {
                PlatformAppOpen platform = it.next();
                PlatformUnit unit = platform.platformUnit;
                if (!unit.loaded) {
                    it.remove();
                    loadError.add(platform.platformUnit.label);
                    platform.destroy();
                } else {
                    unitDataList.add(unit.getUnitData());
                    // The map is keyed by unitId, so two loaded units with the same id leave only
                    // the later one in the map while both stay in unitDataList.
                    unitDataMap.put(platform.platformUnit.unitId, platform);
                    loadSuccess.add(platform.platformUnit.label);
                    // The comparison and the stored maximum use the unrounded scaled price.
                    // maxBidPrice starts at Double.MIN_VALUE, the smallest positive double, so a
                    // unit whose scaled price is 0 never becomes the top unit.
                    if (platform.platformUnit.getPrice() * platform.platformUnit.priceScale > maxBidPrice) {
                        // For example, unit A with price 2.0 and scale 1.5 scores 3.0 and unit B
                        // with 3.5 and 0.8 scores 2.8, so A becomes top with maxBidPrice 3.0 and
                        // priceScale 1.5.
                        maxBidPrice = platform.platformUnit.getPrice() * platform.platformUnit.priceScale;
                        topBidUnit = platform.platformUnit.getUnitData();
                        priceScale = platform.platformUnit.priceScale;
                    }
                }
            }
            // The load report lists the labels that succeeded and the labels that failed, each
            // comma-joined.
            HashMap<String, Object> params = new HashMap<>();
            params.put("load_success", String.join(",", loadSuccess));
            params.put("load_error", String.join(",", loadError));
            VelmeraReportUtils.allLoad(request.getAdInfo(), params);
            log("load success size: " + platformAppOpens.size());
            // No unit loaded: the listener gets NO_FILL, and the bidding report runs inside the
            // same posted task, after the listener call.
            if (platformAppOpens.isEmpty()) {
                ThreadPools.run("AdAppOpenWrapper cache empty loadFail", () -> {
                    if (!destroyed && request.listener != null)
                        request.listener.onAdLoadFail(request.getPlacement(), VelmeraAdapterError.NO_FILL);
                    VelmeraReportUtils.allBiding(request.getAdInfo(), biddingRecord.getReportParams(), VelmeraAdapterError.NO_FILL);
                });
                return;
            }
            // If the wrapper was destroyed during loading, every loaded unit is told it lost at
            // round(maxBidPrice * 1.2) and destroyed; a maximum of 2.5 gives 3.
            if (destroyed) {
                notifyLosers(unitDataMap, Math.round(maxBidPrice * 1.2));
                VelmeraReportUtils.allBiding(request.getAdInfo(), biddingRecord.getReportParams(), VelmeraAdapterError.LOAD_DESTROY);
                return;
            }
            startBidding(request, unitDataList, unitDataMap);
        });
    }

    /**
     * Starts the bidding record, then either crowns topBidUnit locally or asks the server for a
     * winner among the loaded units.
     */
    private void startBidding(final AdRequest request, final List<BidingUnitData> units, final Map<String, PlatformAppOpen> unitDataMap) {
        biddingRecord.begin();
        // With local bidding enabled, no network request is made and this round's top loaded unit
        // wins.
        if (VelmeraConfig.isLbEnabled(request.getFormat(), request.getPlacement()) && topBidUnit != null && unitDataMap.containsKey(topBidUnit.getAdUnitId())) {
            applyBidPrice(topBidUnit, request, unitDataMap);
        } else {
            // The request carries placement, extras, format label and every loaded unit's data; a
            // winner is accepted only if its unit id is in unitDataMap.
            NetManager.request(new BiddingParams(request.getPlacement(), request.getExtra(), format.getLabel(), units), new NetCallback<BaseBean<BiddingBean>>() {
                @Override
                public void onSuccess(BaseBean<BiddingBean> baseBean) {
                    BidingUnitData unitData;
                    // Any miss here (destroyed, non-200 code, no data, no winning ad, or an
                    // unknown unit id) goes to onBiddingFailed; a null response is passed on with
                    // a fixed code and the message "biding ad not find".
                    if (!destroyed && baseBean != null && baseBean.getCode() == 200 && baseBean.getData() != null
                            && (unitData = baseBean.getData().getWinningAd()) != null && unitDataMap.containsKey(unitData.getAdUnitId())) {
                        onBiddingWon(unitData, unitDataMap, request);
                    } else {
                        onBiddingFailed(unitDataMap, request, baseBean == null ? -5213 : baseBean.getCode(), baseBean == null ? "biding ad not find" : baseBean.getMessage());
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    // Fall back to the best locally loaded unit when the bidding request fails
                    if (biddingFallbackEnabled && !destroyed && topBidUnit != null && unitDataMap.containsKey(topBidUnit.getAdUnitId())) {
                        applyBidPrice(topBidUnit, request, unitDataMap);
                    } else {
                        onBiddingFailed(unitDataMap, request, code, message);
                    }
                }
            });
        }
    }

    /**
     * Both callers pass topBidUnit itself, so origin price becomes the unit's current price and
     * the bid price becomes that times priceScale rounded to a whole number: 2.4 with scale 1.5
     * gives 3.6, which becomes 4.
     */
    private void applyBidPrice(BidingUnitData unitData, AdRequest request, Map<String, PlatformAppOpen> unitDataMap) {
        unitData.setOriginPrice(topBidUnit.getPrice());
        unitData.setPrice(Math.round(unitData.getOriginPrice() * priceScale));
        onBiddingWon(unitData, unitDataMap, request);
    }

    /**
     * When destroyed, the error is BIDDING_DESTROY and the listener is not called; otherwise the
     * given code and message go to the listener. In both cases the record is finished, reported,
     * and every loaded unit loses at round(maxBidPrice * 1.2) and is destroyed.
     */
    private void onBiddingFailed(final Map<String, PlatformAppOpen> unitDataMap, final AdRequest request, int code, String message) {
        VelmeraAdapterError error = destroyed ? VelmeraAdapterError.BIDDING_DESTROY : new VelmeraAdapterError(code, message);
        if (!destroyed)
            ThreadPools.run("AdAppOpenWrapper biding failure", () -> {
                log("load " + format.getLabel() + " load win error: " + message);
                if (request.listener != null) request.listener.onAdLoadFail(request.getPlacement(), error);
            });
        biddingRecord.finish();
        VelmeraReportUtils.allBiding(request.getAdInfo(), biddingRecord.getReportParams(), error);
        notifyLosers(unitDataMap, Math.round(maxBidPrice * 1.2));
    }

    /**
     * Callers check containsKey first, so the lookup finds the loader; currentPlatform is assigned
     * before the null check.
     */
    private void onBiddingWon(final BidingUnitData unitData, Map<String, PlatformAppOpen> unitDataMap, final AdRequest request) {
        PlatformAppOpen ad = unitDataMap.get(unitData.getAdUnitId());
        currentPlatform = ad;
        if (ad != null) {
            // The bid result's prices are copied onto the winning unit, so later reads of that
            // unit see the bidding outcome.
            currentPlatform.platformUnit.setPrice(unitData.getPrice());
            currentPlatform.platformUnit.setOriginPrice(unitData.getOriginPrice());
            // Without adx, the winning adapter is told it won, with the second price from the bid
            // data as reference.
            if (!VelmeraConfig.adxEnabled)
                ((VelmeraAdapterBase) currentPlatform.adapter).onBidingCallback(true, new VelmeRaLossInfo(VelmeRaPlatform.getByLabel(currentPlatform.platformUnit.label), unitData.getSecondPrice()));
            ThreadPools.run("AdAppOpenWrapper biding success", () -> {
                if (request.listener != null) request.listener.onAdLoad(currentPlatform.getAdInfo());
            });
            biddingRecord.finish();
            // The winner's extra report fields are merged into the record so the bidding report
            // carries them.
            if (currentPlatform.platformUnit.reportExtras != null)
                biddingRecord.getReportParams().putAll(currentPlatform.platformUnit.reportExtras);
            VelmeraReportUtils.allBiding(currentPlatform.getAdInfo(), biddingRecord.getReportParams(), null);
            log("load " + biddingRecord.getId() + " " + format.getLabel() + " binding win: " + currentPlatform.platformUnit.label + " local cache size: " + unitDataMap.size());
            // The winner is removed before notifyLosers, so only the others get the loss callback
            // and destroy, with the winner's origin price as the loss price.
            unitDataMap.remove(unitData.getAdUnitId());
            notifyLosers(unitDataMap, unitData.getOriginPrice());
        }
    }

    /**
     * Each remaining loader gets a loss callback naming the winner's platform (Other when
     * currentPlatform is null) and the given price, then is destroyed through its DESTROY
     * operation; an empty map does nothing.
     */
    public void notifyLosers(Map<String, PlatformAppOpen> unitDataMap, double lossPrice) {
        if (unitDataMap.isEmpty()) return;
        for (Map.Entry<String, PlatformAppOpen> entry : unitDataMap.entrySet()) {
            PlatformAppOpen ad = entry.getValue();
            VelmeraAdapterBase adapterBase = (VelmeraAdapterBase) ad.adapter;
            VelmeRaPlatform platform;
            if (currentPlatform == null) {
                platform = VelmeRaPlatform.Other;
            } else {
                platform = VelmeRaPlatform.getByLabel(currentPlatform.platformUnit.label);
            }
            adapterBase.onBidingCallback(false, new VelmeRaLossInfo(platform, lossPrice));
            ad.destroy();
        }
    }

    /**
     * Reports the display request first, then shows the winner if its adapter is ready, or reports
     * AD_NOT_READY to the listener and the display report.
     */
    @Override
    public void showAd(final AdRequest request) {
        log("load " + format.getLabel() + " start show ready: " + isReady());
        VelmeraReportUtils.allDisplayedRequest(currentPlatform != null ? currentPlatform.getAdInfo() : request.getAdInfo());
        if (isReady()) {
            // Paired with StartActivityMonitor.onAdClose in the hidden callback below.
            StartActivityMonitor.onAdShow(currentPlatform.getAdInfo());
            currentPlatform.setShowParams(LoadOperation.SHOW, request.container, request.width, request.height);
            // The loader forwards clicks and hiding to this listener; display success and failure
            // instead come back through the observe callback.
            currentPlatform.setShowListener(new EmptyAppOpenListener() {
                @Override
                public void onAppOpenAdHidden(Bundle extra) {
                    log("load " + format.getLabel() + " onAppOpenAdHidden");
                    if (!destroyed && request.listener != null && currentPlatform != null)
                        request.listener.onAdHidden(currentPlatform.getAdInfo());
                    // Hiding destroys the whole wrapper after the listener is told, which clears
                    // currentPlatform; that is why the other callbacks check it for null.
                    destroy(request);
                    StartActivityMonitor.onAdClose();
                }

                @Override
                public void onAppOpenAdClicked(Bundle extra) {
                    log("load " + format.getLabel() + " onAppOpenAdClicked");
                    if (!destroyed && request.listener != null && currentPlatform != null)
                        request.listener.onAdClicked(currentPlatform.getAdInfo());
                }
            });
            // The loader's display callbacks complete this observation: onAppOpenAdDisplayed gives
            // SUCCESS, and onAppOpenAdDisplayFailed gives the failure with its error.
            LoaderHelper.observe(currentPlatform, result -> {
                if (result.getStatus() == LoaderResult.Status.SUCCESS) {
                    log("load " + format.getLabel() + " start show success");
                    if (!destroyed && request.listener != null && currentPlatform != null)
                        request.listener.onAdDisplayed(currentPlatform.getAdInfo());
                } else {
                    if (result.getError() != null)
                        log("load  " + format.getLabel() + " start show fail: " + result.getError().getMessage());
                    if (!destroyed && request.listener != null && currentPlatform != null)
                        request.listener.onAdDisplayedFailed(currentPlatform.getAdInfo(), result.getError());
                }
            });
        } else {
            if (!destroyed && request.listener != null) {
                request.listener.onAdDisplayedFailed(currentPlatform == null ? request.getAdInfo() :
                        currentPlatform.getAdInfo(), VelmeraAdapterError.AD_NOT_READY);
            }
            VelmeraReportUtils.adDisplayed(currentPlatform == null ? request.getAdInfo() :
                    currentPlatform.getAdInfo(), null, VelmeraAdapterError.AD_NOT_READY);
        }
    }

    @Override
    public void destroy(final AdRequestHolder request) {
        // A second call returns at once, so the destroy report and the loader teardown happen only
        // on the first call.
        if (destroyed) return;
        super.destroy(request);
        // The report uses the winner's ad info when there is one, else the request's.
        VelmeraReportUtils.adDestroy(currentPlatform == null ? request.getAdInfo() : currentPlatform.getAdInfo());
        if (currentPlatform != null) {
            log("load " + format.getLabel() + " destroy");
            currentPlatform.destroy();
            currentPlatform = null;
        }
    }

    /**
     * The field is read once into a local so that a destroy clearing it between the null check and
     * the call cannot break the call; any adapter exception counts as not ready.
     */
    @Override
    public boolean isReady() {
        try {
            PlatformAppOpen currentAd = currentPlatform;
            if (currentAd == null) return false;
            return currentAd.adapter.isReady();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports a win notice and passes the price to the winning adapter; without a winner it does
     * nothing.
     */
    @Override
    public void notifyWin(double price) {
        if (currentPlatform != null) {
            VelmeraReportUtils.winNotice(true, currentPlatform.getAdInfo(), new VelmeRaLossInfo(price));
            ((VelmeraAdapterBase) currentPlatform.adapter).onBidingCallback(true, new VelmeRaLossInfo(price));
        }
    }

    /**
     * Needs both a winner and loss info; otherwise it does nothing.
     */
    @Override
    public void notifyLoss(VelmeRaLossInfo info) {
        if (currentPlatform != null && info != null) {
            VelmeraReportUtils.winNotice(false, currentPlatform.getAdInfo(), info);
            ((VelmeraAdapterBase) currentPlatform.adapter).onBidingCallback(false, info);
        }
    }

    /**
     * One loader per platform unit. The same object loads, shows or destroys depending on
     * operation, so setShowParams must select the operation before the dispatcher or LoaderHelper
     * runs execute. LOAD and SHOW replace resultCallback, so adapter callbacks complete whichever
     * of those ran last.
     */
    public static class PlatformAppOpen implements Loader<Bundle> {

        private final VelmeraAppOpenAdapter adapter;
        private final PlatformUnit<VelmeraAppOpenAdapter> platformUnit;
        private final EmptyAppOpenListener loaderListener;
        private EmptyAppOpenListener showListener;
        private WeakReference<ViewGroup> containerRef;
        private int widthPx;
        private int heightPx;
        private LoadOperation operation = LoadOperation.LOAD;
        private static final String logTag = "PlatformAppOpenLoad";
        private LoaderCallback<Bundle> resultCallback;
        /**
         * The same flag object is handed to every adLoad report of this loader: success, failure
         * and exception.
         */
        private final AtomicBoolean loadReportPending = new AtomicBoolean(true);

        public PlatformAppOpen(PlatformUnit<VelmeraAppOpenAdapter> platformUnit) {
            this.adapter = platformUnit.adapter;
            this.platformUnit = platformUnit;
            this.loaderListener = new EmptyAppOpenListener() {
                @Override
                public void onAppOpenAdLoaded(Bundle extra, Object ad) {
                    // The bidding time is stamped right away on the adapter's calling thread,
                    // before the rest is posted to the pool.
                    platformUnit.bidingTime = FlagUtils.getBidingTime();
                    ThreadPools.run("onAppOpenAdLoaded", () -> {
                        // Currency, revenue and bundle fields are applied only when the adapter
                        // supplies a bundle.
                        if (extra != null) {
                            platformUnit.currency = extra.getString("currency");
                            platformUnit.setRevenue(extra.getDouble("revenue"));
                            platformUnit.applyBundle(extra);
                        }
                        // loaded is set inside AdLoadHelper.load's callback, before onSuccess, so
                        // the dispatcher's result step sees the unit as loaded; the order value
                        // from that helper is kept on the unit.
                        AdLoadHelper.load(ad, platformUnit.getAdInfo(), platformUnit.fieldMapping, (order, adInfo) -> {
                            platformUnit.loaded = true;
                            VelmeraSdkConfiguration.Instance.logger.iLog(logTag, "onAppOpenAdLoaded");
                            platformUnit.order = order;
                            resultCallback.onSuccess(extra);
                            VelmeraReportUtils.adLoad(loadReportPending, getAdInfo(), platformUnit.reportExtras, null);
                        });
                    });
                }

                @Override
                public void onAppOpenAdLoadFailed(Bundle extra, VelmeraAdapterError error) {
                    ThreadPools.run("onAppOpenAdLoadFailed", () -> {
                        VelmeraSdkConfiguration.Instance.logger.iLog(logTag, "onAppOpenAdLoadFailed error: " + (error == null ? "" : error.getMessage()));
                        // A null error is reported to the dispatcher and the load report as AD_NOT_READY.
                        VelmeraAdapterError failure = error == null ? VelmeraAdapterError.AD_NOT_READY : error;
                        resultCallback.onFailure(extra, failure);
                        VelmeraReportUtils.adLoad(loadReportPending, getAdInfo(), platformUnit.reportExtras, failure);
                    });
                }

                @Override
                public void onAppOpenAdDisplayed(Bundle extra) {
                    ThreadPools.run("onAppOpenAdDisplayed", () -> {
                        // displayed is set on both display success and display failure.
                        platformUnit.displayed = true;
                        VelmeraSdkConfiguration.Instance.logger.iLog(logTag, "onAppOpenAdDisplayed");
                        resultCallback.onSuccess(extra);
                        VelmeraReportUtils.adDisplayed(getAdInfo(), platformUnit.reportExtras, null);
                    });
                }

                @Override
                public void onAppOpenAdDisplayFailed(Bundle extra, VelmeraAdapterError error) {
                    ThreadPools.run("onAppOpenAdDisplayFailed", () -> {
                        platformUnit.displayed = true;
                        VelmeraSdkConfiguration.Instance.logger.iLog(logTag, "onAppOpenAdDisplayFailed: " + (error == null ? "null" : error.getMessage()));
                        // A null display error becomes NO_CONNECTION, for the dispatcher and the report.
                        VelmeraAdapterError failure = error == null ? VelmeraAdapterError.NO_CONNECTION : error;
                        resultCallback.onFailure(extra, failure);
                        VelmeraReportUtils.adDisplayed(getAdInfo(), platformUnit.reportExtras, failure);
                    });
                }

                @Override
                public void onAppOpenAdClicked(Bundle extra) {
                    ThreadPools.run("onAppOpenAdClicked", () -> {
                        VelmeraSdkConfiguration.Instance.logger.iLog("AppOpenAdapterListenerImpl", "onAppOpenAdClicked");
                        // Clicks reach the wrapper's show listener, if showAd set one, and are
                        // also counted by AdManager and reported.
                        if (showListener != null) showListener.onAppOpenAdClicked(extra);
                        AdManager.onAdClick(getAdInfo());
                        VelmeraReportUtils.adClick(getAdInfo(), platformUnit.reportExtras);
                    });
                }

                @Override
                public void onAppOpenAdHidden(Bundle extra) {
                    ThreadPools.run("onAppOpenAdHidden", () -> {
                        VelmeraSdkConfiguration.Instance.logger.iLog("AppOpenAdapterListenerImpl", "onAppOpenAdHidden");
                        // The wrapper's hidden handler destroys the wrapper, so no further show
                        // callbacks are forwarded after this.
                        if (showListener != null) showListener.onAppOpenAdHidden(extra);
                        VelmeraReportUtils.adHidden(getAdInfo());
                    });
                }
            };
        }

        public void setShowListener(EmptyAppOpenListener listener) {
            this.showListener = listener;
        }


        public void setShowParams(LoadOperation operation, WeakReference<ViewGroup> containerRef, int widthPx, int heightPx) {
            this.operation = operation;
            this.containerRef = containerRef;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
        }

        /**
         * For example, LOAD with shouldLoadAdsOnUiThread returning true gives MAIN, while false or
         * null gives ASYNC; DESTROY asks shouldDestroyOnUiThread.
         */
        @Override
        public ThreadMode getThreadMode() {
            // Adapters that are not VelmeraAdapterBase always run off the main thread. A null flag
            // also means off the main thread.
            if (!(adapter instanceof VelmeraAdapterBase)) return ThreadMode.ASYNC;
            Boolean flag;
            if (operation == LoadOperation.LOAD) {
                flag = ((VelmeraAdapterBase) adapter).shouldLoadAdsOnUiThread(platformUnit.adFormat);
            } else if (operation == LoadOperation.SHOW) {
                flag = ((VelmeraAdapterBase) adapter).shouldShowAdsOnUiThread(platformUnit.adFormat);
            } else {
                flag = ((VelmeraAdapterBase) adapter).shouldDestroyOnUiThread();
            }
            return Boolean.TRUE.equals(flag) ? ThreadMode.MAIN : ThreadMode.ASYNC;
        }

        @Override
        public void execute(LoaderCallback<Bundle> callback) {
            // LOAD first initializes the adapter registered under the unit's label, using the init
            // params for that label, and then loads through this.adapter. If initialization fails,
            // the load fails with NOT_INITIALIZED and a null bundle. If either lookup is absent,
            // nothing starts and the callback is not called.
            if (operation == LoadOperation.LOAD) {
                resultCallback = callback;
                VelmeraInitAdapterParamsImpl adapterParams = VelmeraConfig.initParams.get(platformUnit.label);
                VelmeraAdapter adapter = VelmeraConfig.adapters.get(platformUnit.label);
                // Initialize the platform first, then load the ad once initialization succeeded
                VelmeraAdapter.OnCompletionListener completionListener = (status, msg) -> {
                    if (status == VelmeraAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
                        // This checks the APPOPEN format constant. A true answer posts the load
                        // through ThreadPools.run; otherwise the load runs directly on the thread
                        // that delivered the init completion. Loads pass no container.
                        if (Boolean.TRUE.equals(((VelmeraAdapterBase) this.adapter).shouldLoadAdsOnUiThread(VelmeraAdFormat.APPOPEN))) {
                            ThreadPools.run("splash load in main thread", ()-> {
                                this.adapter.loadAppOpenAd(
                                        new VelmeraAppOpenPlatformParamsImpl(
                                                platformUnit.unitId,
                                                null, widthPx,
                                                heightPx,
                                                platformUnit.localExtra,
                                                platformUnit.customExtra,
                                                getAdInfo()
                                        ), ActivityUtils.getTopActivity(), loaderListener);
                            });
                        } else {
                            this.adapter.loadAppOpenAd(
                                    new VelmeraAppOpenPlatformParamsImpl(
                                            platformUnit.unitId,
                                            null, widthPx,
                                            heightPx,
                                            platformUnit.localExtra,
                                            platformUnit.customExtra,
                                            getAdInfo()
                                    ), ActivityUtils.getTopActivity(), loaderListener);
                        }
                    } else {
                        loaderListener.onAppOpenAdLoadFailed(null, VelmeraAdapterError.NOT_INITIALIZED);
                    }
                };
                // This activity is captured once for initialization; the load fetches the top
                // activity again when it runs.
                Activity activity = ActivityUtils.getTopActivity();
                if (adapter != null && adapterParams != null) {
                    if (Boolean.TRUE.equals(adapter.shouldInitializeOnUiThread())) {
                        ThreadPools.run("platform init main thread", () -> adapter.initializes(adapterParams, activity, completionListener));
                    } else {
                        adapter.initializes(adapterParams, activity, completionListener);
                    }
                }
            } else if (operation == LoadOperation.SHOW) {
                // The container comes from a weak reference, so it may be null if the view has
                // been collected.
                resultCallback = callback;
                adapter.showAppOpenAd(
                        new VelmeraAppOpenPlatformParamsImpl(
                                platformUnit.unitId,
                                containerRef == null ? null : containerRef.get(),
                                widthPx,
                                heightPx,
                                platformUnit.localExtra,
                                platformUnit.customExtra,
                                getAdInfo()
                        ), ActivityUtils.getTopActivity(), loaderListener);
            } else {
                // DESTROY releases the adapter, the container reference and the show listener,
                // then completes at once with a null bundle, leaving resultCallback unchanged.
                adapter.destroy();
                if (containerRef != null)
                    containerRef.clear();
                this.showListener = null;
                callback.onSuccess(null);
            }
        }

        /**
         * Load and show exceptions are reported as failures carrying the exception message; every
         * operation is logged, and the result bundle is null.
         */
        @Override
        public Bundle onException(Throwable e) {
            if (operation == LoadOperation.LOAD) {
                VelmeraReportUtils.adLoad(loadReportPending, getAdInfo(), platformUnit.reportExtras,
                        new VelmeraAdapterError(1000, e.getMessage()));
            } else if (operation == LoadOperation.SHOW) {
                VelmeraReportUtils.adDisplayed(getAdInfo(), platformUnit.reportExtras,
                        new VelmeraAdapterError(1000, e.getMessage()));
            }
            VelmeraSdkConfiguration.Instance.logger.eLog(logTag, platformUnit.label + " " + operation + " onException: " + e.getMessage());
            return null;
        }

        public VelmeraAdInfo getAdInfo() {
            return platformUnit.getAdInfo();
        }

        /**
         * Destroy goes through LoaderHelper.observe, so getThreadMode applies
         * shouldDestroyOnUiThread to it; completion is only logged.
         */
        public void destroy() {
            setShowParams(LoadOperation.DESTROY, null, 0, 0);
            LoaderHelper.observe(this, result -> Logger.iInner(logTag, "load " + platformUnit.label + " destroy success"));
        }

    }

    /**
     * No-op implementation of every callback, so the wrapper and the loader override only the ones
     * they use.
     */
    public static class EmptyAppOpenListener implements VelmeraAppOpenAdapterListener {
        @Override
        public void onAppOpenAdLoaded(Bundle extra, Object appOpenAd) {

        }

        @Override
        public void onAppOpenAdLoadFailed(Bundle extra, VelmeraAdapterError error) {

        }

        @Override
        public void onAppOpenAdDisplayed(Bundle extra) {

        }

        @Override
        public void onAppOpenAdDisplayFailed(Bundle extra, VelmeraAdapterError error) {

        }

        @Override
        public void onAppOpenAdClicked(Bundle extra) {

        }

        @Override
        public void onAppOpenAdHidden(Bundle extra) {

        }
    }

}
