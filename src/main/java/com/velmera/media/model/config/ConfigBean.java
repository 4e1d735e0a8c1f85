/*
 * Model of the served config: a version, placements, per-platform init params and a free-form
 * extra map; getters hand back the stored collections, null when absent.
 */
package com.velmera.media.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ConfigBean {
    @SerializedName("config_version")
    private long configVersion;
    @SerializedName("ad_positions")
    private List<ConfigPositionBean> adPositions;
    // platform label -> that platform's init params
    @SerializedName("ad_init")
    private Map<String, Map<String, Object>> adInit;
    /**
     * Values keep their JSON kinds; SdkInitTest shows a splash_timeout here setting the app-open
     * timeout.
     */
    @SerializedName("extra")
    private Map<String, Object> extra;

    public long getConfigVersion() {
        return configVersion;
    }

    public List<ConfigPositionBean> getAdPositions() {
        return adPositions;
    }

    public Map<String, Map<String, Object>> getAdInit() {
        return adInit;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }
}
