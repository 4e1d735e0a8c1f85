/*
 * Holds the SDK's process-wide ad settings in static fields: per-format timeouts and
 * load-balancing flags with per-unit overrides, adapter init parameters, ad positions, and a table
 * of field-path mappings per platform and format. applyConfig builds fresh position and
 * init-parameter maps from a ConfigBean, swaps them in, and then calls applyExtra. applyExtra
 * resets the flags and timeouts from the extra map and replaces the per-unit override maps.
 * getTimeout and isLbEnabled read those fields back: the format picks a base value, and a non-null
 * entry for the unit id in the matching override map takes precedence. Because the state is
 * static, every caller sees whatever configuration was applied last.
 */
package com.velmera.core;

import android.os.Bundle;
import android.util.Log;

import com.velmera.AdFieldMapping;
import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.media.VelmeRaPlatform;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.model.config.ConfigBean;
import com.velmera.media.model.config.ConfigPositionBean;
import com.velmera.utils.VelmeraUtils;
import com.velmera.utils.BundleUtils;
import com.velmera.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VelmeraConfig {
    /**
     * Per-unit timeout overrides, in the same unit as the format defaults below. This stays null
     * until applyExtra sees a "unit_timeout" key, which is why getTimeout checks it for null
     * before reading it.
     */
    private static Map<String, Long> unitTimeouts;

    public static final String encodedValueA = "svQ4lF6FLKeZ4vrmaFvXLA==";
    public static String encodedValueB = "aHR0cHM6Ly9hZHMtYmlkLmxlYWRtb2FkLmNvbS8=";
    public static String encodedValueC = "QUVTL0VDQi9QS0NTNVBhZGRpbmc=";

    /**
     * Each flag becomes true only when applyExtra's value converts to exactly 1. An empty or null
     * extra map leaves the previous values in place.
     */
    public static boolean thirdPreloadEnabled = false;
    public static boolean debugEnabled = false;
    public static boolean adxEnabled = false;

    /**
     * These are the base timeouts per format. applyExtra overwrites each one from its own key and
     * restores the default shown here when the key is missing or its value is not positive. Only
     * the splash value is a long; the others are widened when getTimeout returns them.
     */
    private static long splashTimeout = 3000;
    private static int nativeTimeout = 6000;
    private static int bannerTimeout = 6000;
    private static int interstitialTimeout = 6000;
    private static int rewardTimeout = 6000;

    /**
     * These follow the same reset rule under the keys "init_timeout" and "show_timeout", but
     * getTimeout does not consult them.
     */
    public static int initTimeout = 3000;
    public static int showTimeout = 4000;

    /**
     * Per-unit load-balancing overrides. A value of 1 turns balancing on for that unit, and any
     * other non-null value turns it off, regardless of the format flag.
     */
    private static Map<String, Integer> unitLoadBalance;

    /**
     * These are the base load-balancing flags per format, read by isLbEnabled when a unit has no
     * override.
     */
    private static boolean appOpenLbEnabled = false;
    private static boolean bannerLbEnabled = false;
    private static boolean interstitialLbEnabled = false;
    private static boolean nativeLbEnabled = false;
    private static boolean rewardedLbEnabled = false;

    /**
     * Init parameters keyed by the keys of the config's adInit map. applyConfig assigns a whole
     * new map rather than clearing this one, so code still holding the old reference keeps a
     * complete, unchanged map.
     */
    public static Map<String, VelmeraInitAdapterParamsImpl> initParams = Collections.synchronizedMap(new HashMap<String, VelmeraInitAdapterParamsImpl>());

    /**
     * Positions keyed by position id. When two positions share an id, the later one in the config
     * list wins.
     */
    public static Map<String, ConfigPositionBean> adPositions = new HashMap<>();

    public static Map<String, VelmeraAdapter> adapters = Collections.synchronizedMap(new HashMap<String, VelmeraAdapter>());

    // Keyed by "<platform label>_<format label>"
    public static Map<String, AdFieldMapping> fieldMappings = new HashMap<>();

    static {
        // Each mapping pairs a slash-separated path with a seven-item comma list, in which "*" and
        // index segments such as "[0]" recur; AdFieldMapping decides how they are read. The keys
        // are built the same way as the one shown above, so a lookup must build its key with the
        // same labels and underscore.
        fieldMappings.put(VelmeRaPlatform.CSJ.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("description", "app_name,package_name,title,description,imageUrl,*,icon"));
        fieldMappings.put(VelmeRaPlatform.CSJ.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("dpa_product_name", "app_name,package_name,dpa_product_name,long_phrase/[0],dpa_images/[0],target_url,icon"));
        fieldMappings.put(VelmeRaPlatform.CSJ.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("", "*,*,title,descriptionText,imageUrlList/[0],*,iconImgUrl"));
        // Some combinations are stored with a null value. For these, fieldMappings.get returns
        // null just as it does for a key that was never added, so only containsKey can tell the
        // two cases apart.
        fieldMappings.put(VelmeRaPlatform.CSJ.getLabel() + "_" + VelmeraAdFormat.BANNER.getLabel(), null);
        fieldMappings.put(VelmeRaPlatform.CSJ.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), null);

        fieldMappings.put(VelmeRaPlatform.GDT.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("a/a/a/t-u/M-N", "ext/appname,ext/packagename,txt,desc,img,universal_link,img2"));
        fieldMappings.put(VelmeRaPlatform.GDT.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("a/a/b/B-A/F/a/N-M", "ext/appname,ext/packagename,txt,desc,img,universal_link,img2"));
        fieldMappings.put(VelmeRaPlatform.GDT.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("a/C0/a", "c,R1,M/txt,e,M/img,g0,M/package_url"));
        fieldMappings.put(VelmeRaPlatform.GDT.getLabel() + "_" + VelmeraAdFormat.BANNER.getLabel(), null);
        fieldMappings.put(VelmeRaPlatform.GDT.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), null);

        fieldMappings.put(VelmeRaPlatform.HuiChuan.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("mSplashAssets/mAssets/My/LC/mMap/{1021}/ad_content", "source,*,title,source,img_1,new_origin_target_url,logo_url"));
        fieldMappings.put(VelmeRaPlatform.HuiChuan.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("mInterstitialRemote/mAdapter/Pe/dh/dG/ad_content", "source,*,title,source,img_1,origin_url,app_logo_url"));
        fieldMappings.put(VelmeRaPlatform.HuiChuan.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("", "*,*,title,descriptionText,imageUrlList/[0],*,iconImgUrl"));
        fieldMappings.put(VelmeRaPlatform.HuiChuan.getLabel() + "_" + VelmeraAdFormat.BANNER.getLabel(), null);
        fieldMappings.put(VelmeRaPlatform.HuiChuan.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), null);

        fieldMappings.put(VelmeRaPlatform.KS.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("mAdTemplate/adInfoList/[0]/adBaseInfo", "realAppName,appPackageName,productName,adDescription,appImageUrl/[0],*,appIconUrl"));
        fieldMappings.put(VelmeRaPlatform.KS.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("mAdTemplate/adInfoList/[0]/adBaseInfo", "realAppName,appPackageName,productName,adDescription,appImageUrl/[0],*,appIconUrl"));
        fieldMappings.put(VelmeRaPlatform.KS.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("mAdInfo/", "adBaseInfo/appName,adBaseInfo/appPackageName,adBaseInfo/productName,adBaseInfo/adDescription,adBaseInfo/appImageUrl/[0],adConversionInfo/deeplinkUrl,adConversionInfo/appDownloadUrl"));
        fieldMappings.put(VelmeRaPlatform.KS.getLabel() + "_" + VelmeraAdFormat.BANNER.getLabel(), null);
        fieldMappings.put(VelmeRaPlatform.KS.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), null);

        fieldMappings.put(VelmeRaPlatform.UBX.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("b/C/a/ubixCreative", "ubixAppName,ubixPackageName,ubixTitle,ubixDescription,ubixImage/[0]/ubixUrl,ubixDeeplinkUrl,ubixDownloadUrl"));
        fieldMappings.put(VelmeRaPlatform.UBX.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("b/C/a/ubixCreative", "ubixAppName,ubixPackageName,ubixTitle,ubixDescription,ubixImage/[0]/ubixUrl,ubixDeeplinkUrl,ubixDownloadUrl"));
        fieldMappings.put(VelmeRaPlatform.UBX.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("b/a/ubixCreative", "ubixAppName,ubixPackageName,ubixTitle,ubixDescription,ubixImage/[0]/ubixUrl,ubixDeeplinkUrl,ubixDownloadUrl"));
        fieldMappings.put(VelmeRaPlatform.UBX.getLabel() + "_" + VelmeraAdFormat.BANNER.getLabel(), new AdFieldMapping("b/J/a/ubixCreative", "ubixAppName,ubixPackageName,ubixTitle,ubixDescription,ubixImage/[0]/ubixUrl,ubixDeeplinkUrl,ubixDownloadUrl"));
        fieldMappings.put(VelmeRaPlatform.UBX.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), new AdFieldMapping("c/C/a/ubixCreative", "ubixAppName,ubixPackageName,ubixTitle,ubixDescription,ubixImage/[0]/ubixUrl,ubixDeeplinkUrl,ubixDownloadUrl"));

        // AMPS has entries for four formats and no BANNER key at all, unlike the platforms above
        // that store an explicit null for it.
        fieldMappings.put(VelmeRaPlatform.AMPS.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("mAdScopeSplashAd/mAdLoadManager/mAMPSBaseAdapter/mSplashAd/a/i/v/a/c", "R,S,*,*,F,ap,*"));
        fieldMappings.put(VelmeRaPlatform.AMPS.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("mAdScopeInterstitialAd/mAdLoadManager/mAMPSBaseAdapter/mInterstitialAd/a/i/s/a/c", "R,S,*,*,az,ap,*"));
        fieldMappings.put(VelmeRaPlatform.AMPS.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("mSrc/a/v/a/I", "J,*,b,c,j,h,iconImgUrl"));
        fieldMappings.put(VelmeRaPlatform.AMPS.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), new AdFieldMapping("mAdScopeMediationRewardVideoAd/mAdLoadManager/mAMPSBaseAdapter/mRewardedVideoAd/a/i/s/a/c", "R,S,av,aw,F,ap,*"));

        // Sigmob also has no BANNER key. Its INTERSTITIAL and REWARDED entries share the same path
        // and field list.
        fieldMappings.put(VelmeRaPlatform.Sigmob.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("m/m/ad/materials/[0]", "ad_privacy/privacy_template_info/app_name,*,title,desc,image_src,deeplink_url,ad_privacy/privacy_template_info/app_landingpage"));
        fieldMappings.put(VelmeRaPlatform.Sigmob.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("c/p/b/ad/materials/[0]", "ad_privacy/privacy_template_info/app_name,*,title,desc,image_src,deeplink_url,ad_privacy/privacy_template_info/app_landingpage"));
        fieldMappings.put(VelmeRaPlatform.Sigmob.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("g/c/ad/materials/[0]", "ad_privacy/privacy_template_info/app_name,*,title,desc,image_src,deeplink_url,ad_privacy/privacy_template_info/app_landingpage"));
        fieldMappings.put(VelmeRaPlatform.Sigmob.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), new AdFieldMapping("c/p/b/ad/materials/[0]", "ad_privacy/privacy_template_info/app_name,*,title,desc,image_src,deeplink_url,ad_privacy/privacy_template_info/app_landingpage"));

        // MS and FL have a non-null entry for all five formats.
        fieldMappings.put(VelmeRaPlatform.MS.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("qzxSplashAd/a/f/A/b/dynamicMap", "*,package_name,title,content,defImage,deep_link,*"));
        fieldMappings.put(VelmeRaPlatform.MS.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("loaderListener/this$0/ad/ad/apiAdListener/a/g/this$0/conCurrentListener/a/b/dynamicMap", "*,package_name,title,content,defImage,deep_link,*"));
        fieldMappings.put(VelmeRaPlatform.MS.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("a/g/x/a/dynamicMap", "*,package_name,title,content,defImage,deep_link,*"));
        fieldMappings.put(VelmeRaPlatform.MS.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), new AdFieldMapping("adDelegate/f/this$0/conCurrentListener/a/b/dynamicMap", "*,package_name,title,content,defImage,deep_link,*"));
        fieldMappings.put(VelmeRaPlatform.MS.getLabel() + "_" + VelmeraAdFormat.BANNER.getLabel(), new AdFieldMapping("bannerAd/b/dynamicMap", "*,package_name,title,content,defImage,deep_link,*"));

        fieldMappings.put(VelmeRaPlatform.FL.getLabel() + "_" + VelmeraAdFormat.APPOPEN.getLabel(), new AdFieldMapping("a/handler/k/c/f$1", "T0,R0,J1,E0,G1,P0,*"));
        fieldMappings.put(VelmeRaPlatform.FL.getLabel() + "_" + VelmeraAdFormat.INTERSTITIAL.getLabel(), new AdFieldMapping("manager/mLoader/mAdapter/handler/k/c/f$1", "T0,R0,J1,E0,G1,P0,*"));
        fieldMappings.put(VelmeRaPlatform.FL.getLabel() + "_" + VelmeraAdFormat.NATIVE.getLabel(), new AdFieldMapping("b/", "T0,R0,J1,E0,G1,P0,*"));
        fieldMappings.put(VelmeRaPlatform.FL.getLabel() + "_" + VelmeraAdFormat.REWARDED.getLabel(), new AdFieldMapping("manager/mLoader/mAdapter/c/b/a", "T0,R0,J1,E0,G1,P0,*"));
        fieldMappings.put(VelmeRaPlatform.FL.getLabel() + "_" + VelmeraAdFormat.BANNER.getLabel(), new AdFieldMapping("manager/mLoader/mAdapter/handler/k/c/f$1", "T0,R0,J1,E0,G1,P0,*"));
    }

    /**
     * The format picks the base value, and any format not named here, including NATIVE, falls to
     * nativeTimeout. A per-unit entry then replaces it. For example, with format BANNER and
     * unitTimeouts {"u1":1500}, unit "u1" gets 1500, while unit "u2" gets bannerTimeout, which is
     * 6000 unless the config changed it.
     */
    public static long getTimeout(VelmeraAdFormat format, String unitId) {
        long timeout;
        if (format == VelmeraAdFormat.APPOPEN) {
            timeout = splashTimeout;
        } else if (format == VelmeraAdFormat.REWARDED) {
            timeout = rewardTimeout;
        } else if (format == VelmeraAdFormat.BANNER) {
            timeout = bannerTimeout;
        } else if (format == VelmeraAdFormat.INTERSTITIAL) {
            timeout = interstitialTimeout;
        } else {
            timeout = nativeTimeout;
        }

        // An entry whose value is null is ignored, so the format default still applies.
        if (unitTimeouts != null) {
            if (unitTimeouts.containsKey(unitId)) {
                Long timeoutValue = unitTimeouts.get(unitId);
                if (timeoutValue != null) {
                    timeout = timeoutValue;
                }
            }
        }

        return timeout;
    }

    /**
     * This uses the same two-step lookup as getTimeout. For example, if interstitialLbEnabled is
     * true and unitLoadBalance is {"u1":0}, INTERSTITIAL for "u1" returns false, while any other
     * unit returns true.
     */
    public static boolean isLbEnabled(VelmeraAdFormat format, String unitId) {
        boolean isEnabled;
        if (format == VelmeraAdFormat.APPOPEN) {
            isEnabled = appOpenLbEnabled;
        } else if (format == VelmeraAdFormat.REWARDED) {
            isEnabled = rewardedLbEnabled;
        } else if (format == VelmeraAdFormat.BANNER) {
            isEnabled = bannerLbEnabled;
        } else if (format == VelmeraAdFormat.INTERSTITIAL) {
            isEnabled = interstitialLbEnabled;
        } else {
            isEnabled = nativeLbEnabled;
        }

        if (unitLoadBalance != null) {
            if (unitLoadBalance.containsKey(unitId)) {
                Integer lbFlag = unitLoadBalance.get(unitId);
                if (lbFlag != null) {
                    isEnabled = lbFlag == 1;
                }
            }
        }

        return isEnabled;
    }

    /**
     * New maps are filled completely before each field is reassigned, so readers never see a
     * half-built map. A null configBean throws on its first getter, before any assignment, and the
     * catch below prints the message and leaves all state as it was.
     */
    public static void applyConfig(ConfigBean configBean) {
        try {
            Map<String, ConfigPositionBean> newPositions = new HashMap<>();
            if (configBean.getAdPositions() != null) {
                for (ConfigPositionBean position : configBean.getAdPositions()) {
                    // A null position id is stored as a null key, which HashMap accepts.
                    newPositions.put(position.getPositionId(), position);
                }
            }

            VelmeraConfig.adPositions = newPositions;

            Map<String, VelmeraInitAdapterParamsImpl> newInitParams = Collections.synchronizedMap(new HashMap<String, VelmeraInitAdapterParamsImpl>());
            if (configBean.getAdInit() != null) {
                for (final Map.Entry<String, Map<String, Object>> entry : configBean.getAdInit().entrySet()) {
                    // The anonymous implementation captures the map entry and converts its value
                    // to a Bundle each time getCustomExtraParameters is called, rather than once
                    // here.
                    newInitParams.put(entry.getKey(), new VelmeraInitAdapterParamsImpl() {
                        @Override
                        public Bundle getCustomExtraParameters() {
                            return BundleUtils.mapToBundle(entry.getValue());
                        }
                    });
                }
            }

            VelmeraConfig.initParams = newInitParams;

            // applyExtra runs only after both maps have been swapped in. An exception thrown from
            // it reaches the catch below, by which point positions and init parameters are already
            // updated.
            applyExtra(configBean.getExtra());

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * On a null or empty map, this returns without touching anything, so all earlier flags,
     * timeouts and overrides stay. On any non-empty map, every flag and timeout is reassigned, so
     * a missing key resets to its default. For example, {"native_timeout": 8000} sets native to
     * 8000 and also puts splash back to 3000.
     */
    private static void applyExtra(Map<String, Object> extraMap) {
        if (extraMap == null || extraMap.isEmpty()) {
            return;
        }

        thirdPreloadEnabled = VelmeraUtils.safeToInt(extraMap.get("is_third_preload")) == 1;
        debugEnabled = VelmeraUtils.safeToInt(extraMap.get("is_debug")) == 1;
        adxEnabled = VelmeraUtils.safeToInt(extraMap.get("is_adx")) == 1;

        // A value of zero, a negative value, or a value that safeToInt cannot turn into a positive
        // int restores the default here.
        if (VelmeraUtils.safeToInt(extraMap.get("splash_timeout")) > 0) {
            splashTimeout = VelmeraUtils.safeToInt(extraMap.get("splash_timeout"));
        } else {
            splashTimeout = 3000;
        }

        if (VelmeraUtils.safeToInt(extraMap.get("native_timeout")) > 0) {
            nativeTimeout = VelmeraUtils.safeToInt(extraMap.get("native_timeout"));
        } else {
            nativeTimeout = 6000;
        }

        if (VelmeraUtils.safeToInt(extraMap.get("inter_timeout")) > 0) {
            interstitialTimeout = VelmeraUtils.safeToInt(extraMap.get("inter_timeout"));
        } else {
            interstitialTimeout = 6000;
        }

        if (VelmeraUtils.safeToInt(extraMap.get("banner_timeout")) > 0) {
            bannerTimeout = VelmeraUtils.safeToInt(extraMap.get("banner_timeout"));
        } else {
            bannerTimeout = 6000;
        }

        if (VelmeraUtils.safeToInt(extraMap.get("reward_timeout")) > 0) {
            rewardTimeout = VelmeraUtils.safeToInt(extraMap.get("reward_timeout"));
        } else {
            rewardTimeout = 6000;
        }

        if (VelmeraUtils.safeToInt(extraMap.get("init_timeout")) > 0) {
            initTimeout = VelmeraUtils.safeToInt(extraMap.get("init_timeout"));
        } else {
            initTimeout = 3000;
        }

        if (VelmeraUtils.safeToInt(extraMap.get("show_timeout")) > 0) {
            showTimeout = VelmeraUtils.safeToInt(extraMap.get("show_timeout"));
        } else {
            showTimeout = 4000;
        }

        try {
            // Each key is "is_" + the format's lowercased label + "_lb", so the config keys have
            // to follow whatever those labels are.
            appOpenLbEnabled = VelmeraUtils.safeToInt(extraMap.get("is_" + VelmeraAdFormat.APPOPEN.getLabel().toLowerCase() + "_lb")) == 1;
            interstitialLbEnabled = VelmeraUtils.safeToInt(extraMap.get("is_" + VelmeraAdFormat.INTERSTITIAL.getLabel().toLowerCase() + "_lb")) == 1;
            rewardedLbEnabled = VelmeraUtils.safeToInt(extraMap.get("is_" + VelmeraAdFormat.REWARDED.getLabel().toLowerCase() + "_lb")) == 1;
            nativeLbEnabled = VelmeraUtils.safeToInt(extraMap.get("is_" + VelmeraAdFormat.NATIVE.getLabel().toLowerCase() + "_lb")) == 1;
            bannerLbEnabled = VelmeraUtils.safeToInt(extraMap.get("is_" + VelmeraAdFormat.BANNER.getLabel().toLowerCase() + "_lb")) == 1;
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        // The override map is replaced only when the key is present, so a config without it keeps
        // the previous per-unit timeouts even though the base timeouts were just reset.
        // Round-tripping the value through JSON coerces its numbers into a Map of String to Long.
        // If parsing fails, the stack trace is printed and the old map stays.
        if (extraMap.containsKey("unit_timeout")) {
            try {
                Type type = GsonUtils.getMapType(String.class, Long.class);
                VelmeraConfig.unitTimeouts = GsonUtils.fromJson(GsonUtils.toJson(extraMap.get("unit_timeout")), type);
            } catch (Exception e) {
                System.err.println(Log.getStackTraceString(e));
            }
        }

        // This follows the same pattern for load balancing: the value is coerced into a Map of
        // String to Integer, and it is replaced only when "unit_lb" is present.
        if (extraMap.containsKey("unit_lb")) {
            try {
                Type type = GsonUtils.getMapType(String.class, Integer.class);
                VelmeraConfig.unitLoadBalance = GsonUtils.fromJson(GsonUtils.toJson(extraMap.get("unit_lb")), type);
            } catch (Exception e) {
                System.err.println(Log.getStackTraceString(e));
            }
        }
    }
}
