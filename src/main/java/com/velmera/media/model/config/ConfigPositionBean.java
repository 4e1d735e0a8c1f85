/*
 * One served placement: its id, its format label and the platform units that compete for it;
 * getters return null for absent keys.
 */
package com.velmera.media.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigPositionBean {
    @SerializedName("position_id")
    private String positionId;
    @SerializedName("format")
    private String format;
    @SerializedName("platforms")
    private List<ConfigUnitBean> platforms;

    public String getPositionId() {
        return positionId;
    }

    public String getFormat() {
        return format;
    }

    public List<ConfigUnitBean> getPlatforms() {
        return platforms;
    }
}
