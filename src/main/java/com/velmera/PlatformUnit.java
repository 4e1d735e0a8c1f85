package com.velmera;

import android.os.Bundle;

import com.velmera.core.VelmeraConfig;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.model.bidding.BidingUnitData;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.utils.GsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One configured unit of one request, with its own adapter instance and the state of its load.
 */
public class PlatformUnit<A> {
    public final A adapter;
    public final String label;
    public final String unitId;
    public final VelmeraAdFormat adFormat;
    public final double priceScale;
    public final Map<String, Object> localExtra;
    public final Bundle customExtra;
    public final AdFieldMapping fieldMapping;
    public final Map<String, Object> reportExtras = new HashMap<>();
    public volatile boolean loaded;
    public volatile boolean displayed;
    public int order;
    public long bidingTime;
    public String currency;
    private final VelmeraAdInfo adInfo;
    private double price;

    public PlatformUnit(A adapter, ConfigUnitBean config, AdRequest request) {
        this.adapter = adapter;
        this.label = config.getPlatform();
        this.unitId = config.getUnitId();
        this.adFormat = request.getFormat();
        this.priceScale = config.getPriceScale();
        this.price = config.getPrice();
        this.localExtra = request.getExtra();
        this.customExtra = request.getCustomExtra();
        this.fieldMapping = VelmeraConfig.fieldMappings.get(label + "_" + adFormat.getLabel());
        this.adInfo = GsonUtils.fromJson(GsonUtils.toJson(request.getAdInfo()), VelmeraAdInfo.class);
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * The price before the server's scaling, carried by this unit's reports.
     */
    public void setOriginPrice(double originPrice) {
        reportExtras.put("origin_price", originPrice);
    }

    /**
     * A revenue that the platform reports above 0 becomes the unit's price.
     */
    public void setRevenue(double revenue) {
        if (revenue > 0) {
            price = revenue;
        }
    }

    /**
     * Keeps the adapter's bundle for this unit's reports.
     */
    public void applyBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            reportExtras.put(key, bundle.get(key));
        }
    }

    public BidingUnitData getUnitData() {
        return new BidingUnitData(unitId, label, price, priceScale);
    }

    /**
     * The request's info with this unit's platform, unit id and price, and the ad's material.
     */
    public VelmeraAdInfo getAdInfo() {
        adInfo.setUnit(label, unitId, price);
        return adInfo;
    }
}
