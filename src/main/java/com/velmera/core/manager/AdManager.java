package com.velmera.core.manager;

import com.velmera.media.VelmeraAdInfo;
import com.velmera.utils.VelmeraUtils;

import java.util.Map;

/**
 * Remembers the last ad click, so that an activity start soon after it counts as its result.
 */
public class AdManager {
    private static volatile long clickWindowMs = 3000;
    private static volatile long lastClickTime;
    private static volatile VelmeraAdInfo lastClickAd;

    public static void onAdClick(VelmeraAdInfo adInfo) {
        lastClickAd = adInfo;
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Whether an ad was clicked within the last click_jump_window ms.
     */
    public static boolean isClickJump() {
        return lastClickAd != null && System.currentTimeMillis() - lastClickTime <= clickWindowMs;
    }

    public static void updateConfig(Map<String, Object> extra) {
        if (extra != null && VelmeraUtils.safeToInt(extra.get("click_jump_window")) > 0) {
            clickWindowMs = VelmeraUtils.safeToInt(extra.get("click_jump_window"));
        }
    }
}
