/*
 * Each field maps to a snake_case JSON key through SerializedName, so renaming a field does not
 * change the wire format.
 */
package com.velmera.media.model.bidding;

import com.google.gson.annotations.SerializedName;

/**
 * One loaded unit as bidding sees it; the server's winning_ad comes back in the same form.
 */
public class BidingUnitData {
    @SerializedName("ad_unit_id")
    private String adUnitId;
    @SerializedName("platform")
    private String platform;
    @SerializedName("price")
    private double price;
    @SerializedName("price_scale")
    private double priceScale;
    @SerializedName("origin_price")
    private double originPrice;
    /**
     * Has no setter, so it is nonzero only when filled from JSON or by reflection.
     */
    @SerializedName("second_price")
    private double secondPrice;

    /**
     * Sets only the request-side values; originPrice and secondPrice stay 0 here, and priceScale
     * is stored, not applied to price.
     */
    public BidingUnitData(String adUnitId, String platform, double price, double priceScale) {
        this.adUnitId = adUnitId;
        this.platform = platform;
        this.price = price;
        this.priceScale = priceScale;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getOriginPrice() {
        return originPrice;
    }

    public void setOriginPrice(double originPrice) {
        this.originPrice = originPrice;
    }

    public double getSecondPrice() {
        return secondPrice;
    }
}
