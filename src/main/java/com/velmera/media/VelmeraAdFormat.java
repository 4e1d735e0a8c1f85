package com.velmera.media;

public enum VelmeraAdFormat {
    APPOPEN("AppOpen"),
    INTERSTITIAL("Interstitial"),
    NATIVE("Native"),
    BANNER("Banner"),
    REWARDED("Rewarded");

    private final String label;

    VelmeraAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The lowercase form that a position's configured format is matched against.
     */
    public String getValue() {
        return label.toLowerCase();
    }
}
