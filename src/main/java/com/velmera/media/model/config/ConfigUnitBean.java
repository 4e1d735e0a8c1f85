/*
 * One placement unit: platform label, unit id, configured price and scale factor.
 */
package com.velmera.media.model.config;

import com.google.gson.annotations.SerializedName;

public class ConfigUnitBean {
    @SerializedName("platform")
    private String platform;
    @SerializedName("unit_id")
    private String unitId;
    @SerializedName("price")
    private double price;
    /**
     * Starts at 1, so a unit without price_scale keeps a neutral scale when built through the
     * no-args constructor.
     */
    @SerializedName("price_scale")
    private double priceScale = 1;

    public String getPlatform() {
        return platform;
    }

    public String getUnitId() {
        return unitId;
    }

    public double getPrice() {
        return price;
    }

    public double getPriceScale() {
        return priceScale;
    }
}
