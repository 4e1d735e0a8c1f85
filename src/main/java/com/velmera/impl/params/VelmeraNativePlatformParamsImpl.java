package com.velmera.impl.params;

import android.os.Bundle;

import com.velmera.media.VelmeraAdInfo;

import java.util.Map;

/**
 * What an adapter is given to load one unit: the unit id, the request's local and custom extras
 * and the ad info of the unit.
 */
public class VelmeraNativePlatformParamsImpl {
    private final String unitId;
    private final Map<String, Object> localExtra;
    private final Bundle customExtra;
    private final VelmeraAdInfo adInfo;

    public VelmeraNativePlatformParamsImpl(String unitId, Map<String, Object> localExtra, Bundle customExtra, VelmeraAdInfo adInfo) {
        this.unitId = unitId;
        this.localExtra = localExtra;
        this.customExtra = customExtra;
        this.adInfo = adInfo;
    }

    public String getUnitId() {
        return unitId;
    }

    public Map<String, Object> getLocalExtra() {
        return localExtra;
    }

    public Bundle getCustomExtra() {
        return customExtra;
    }

    public VelmeraAdInfo getAdInfo() {
        return adInfo;
    }
}
