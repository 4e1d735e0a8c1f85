/*
 * initParams keeps the shared report_params, and every public method hands send a fixed event
 * name. On key clashes later entries win, in this order: report params, the ad info's JSON fields,
 * the call's params, then the error's code and message. Only adLoad is gated, by a caller-owned
 * AtomicBoolean, so a unit's load is reported once; the rest send on every call.
 */
package com.velmera.utils;

import com.velmera.common.log.scheduler.LogScheduler;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds one report event a call (its name, time, the ad info's fields, its params, the error's
 * code and message, and the served report_params) and queues it for the server.
 */
public class VelmeraReportUtils {
    /**
     * Volatile so sends on any thread see the latest initParams; null means events carry no report
     * params.
     */
    private static volatile Map<String, Object> reportParams;

    /**
     * Keeps the extra's report_params map, which every later event carries.
     */
    @SuppressWarnings("unchecked")
    public static void initParams(Map<String, Object> extra) {
        Object params = extra == null ? null : extra.get("report_params");
        // A null extra, a missing key or a non-map value resets it to null; a map is kept by
        // reference, so later changes show in later events.
        reportParams = params instanceof Map ? (Map<String, Object>) params : null;
    }

    public static void adError(VelmeraAdapterError error, Throwable t) {
        // String.valueOf turns a null throwable into the text null, which Map.of needs because it
        // rejects null values.
        send("ad_error", null, Map.of("exception", String.valueOf(t)), error);
    }

    public static void allInit(Map<String, String> platforms) {
        send("all_init", null, platforms, null);
    }

    public static void allLoadRequest(VelmeraAdInfo adInfo, Map<String, String> params) {
        send("all_load_request", adInfo, params, null);
    }

    public static void allLoad(VelmeraAdInfo adInfo, Map<String, Object> params) {
        send("all_load", adInfo, params, null);
    }

    public static void allBiding(VelmeraAdInfo adInfo, Map<String, Object> params, VelmeraAdapterError error) {
        send("all_biding", adInfo, params, error);
    }

    /**
     * One load report a unit: sent only by the call that takes the pending flag.
     */
    public static void adLoad(AtomicBoolean pending, VelmeraAdInfo adInfo, Map<String, Object> params, VelmeraAdapterError error) {
        // compareAndSet lets exactly one caller flip true to false and send; repeat calls, or a
        // flag that starts false, send nothing.
        if (pending.compareAndSet(true, false)) {
            send("ad_load", adInfo, params, error);
        }
    }

    public static void allDisplayedRequest(VelmeraAdInfo adInfo) {
        send("all_displayed_request", adInfo, null, null);
    }

    public static void adDisplayed(VelmeraAdInfo adInfo, Map<String, Object> params, VelmeraAdapterError error) {
        send("ad_displayed", adInfo, params, error);
    }

    public static void adClick(VelmeraAdInfo adInfo, Map<String, Object> params) {
        send("ad_click", adInfo, params, null);
    }

    public static void adHidden(VelmeraAdInfo adInfo) {
        send("ad_hidden", adInfo, null, null);
    }

    public static void adDestroy(VelmeraAdInfo adInfo) {
        send("ad_destroy", adInfo, null, null);
    }

    public static void winNotice(boolean win, VelmeraAdInfo adInfo, VelmeRaLossInfo info) {
        Map<String, Object> params = new HashMap<>();
        params.put("win", win);
        // Expects a non-null info; a null platform is sent as an empty win_platform rather than
        // failing.
        params.put("notice_price", info.getPrice());
        params.put("win_platform", info.getPlatform() == null ? "" : info.getPlatform().getLabel());
        send("win_notice", adInfo, params, null);
    }

    public static void adClickData(Map<String, Object> params) {
        send("ad_click_data", null, params, null);
    }

    private static void send(String name, VelmeraAdInfo adInfo, Map<String, ?> params, VelmeraAdapterError error) {
        // A later put replaces an earlier key's value, event and time included, but the key keeps
        // its first position.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("event", name);
        event.put("time", System.currentTimeMillis());
        if (reportParams != null) {
            event.putAll(reportParams);
        }
        if (adInfo != null) {
            // Round-trips adInfo through JSON to spread its fields into the event; Gson drops null
            // fields and reads numbers back as doubles, so an int 3 becomes 3.0.
            event.putAll(GsonUtils.<Map<String, Object>>fromJson(GsonUtils.toJson(adInfo), GsonUtils.getMapType(String.class, Object.class)));
        }
        if (params != null) {
            event.putAll(params);
        }
        if (error != null) {
            // Put last, so they override a code or message key from any earlier map.
            event.put("code", error.getCode());
            event.put("message", error.getMessage());
        }
        LogScheduler.add(event);
    }
}
