package com.velmera.media;

/**
 * What the app and the reports learn of an ad: its request, the platform and unit that filled it,
 * its price, and the material read from the platform's ad object.
 */
public class VelmeraAdInfo {
    private final String placementId;
    private final String format;
    private final String requestId;
    private String platform;
    private String unitId;
    private double price;
    private String appName;
    private String packageName;
    private String title;
    private String description;
    private String imageUrl;
    private String landingUrl;
    private String iconUrl;

    public VelmeraAdInfo(String placementId, VelmeraAdFormat format, String requestId) {
        this.placementId = placementId;
        this.format = format == null ? null : format.getLabel();
        this.requestId = requestId;
    }

    public void setUnit(String platform, String unitId, double price) {
        this.platform = platform;
        this.unitId = unitId;
        this.price = price;
    }

    /**
     * The seven material entries, in the order of a field mapping; null leaves an entry empty.
     */
    public void setMaterial(String[] values) {
        appName = values[0];
        packageName = values[1];
        title = values[2];
        description = values[3];
        imageUrl = values[4];
        landingUrl = values[5];
        iconUrl = values[6];
    }

    public String getPlatform() {
        return platform;
    }

    public String getUnitId() {
        return unitId;
    }

    public double getPrice() {
        return price;
    }

    public String getAppName() {
        return appName;
    }

    public String getTitle() {
        return title;
    }
}
