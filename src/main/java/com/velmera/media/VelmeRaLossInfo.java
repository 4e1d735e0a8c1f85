package com.velmera.media;

/**
 * A bidding outcome told to an adapter: the winning platform, if known, and the price.
 */
public class VelmeRaLossInfo {
    private final VelmeRaPlatform platform;
    private final double price;

    public VelmeRaLossInfo(VelmeRaPlatform platform, double price) {
        this.platform = platform;
        this.price = price;
    }

    public VelmeRaLossInfo(double price) {
        this(null, price);
    }

    public VelmeRaPlatform getPlatform() {
        return platform;
    }

    public double getPrice() {
        return price;
    }
}
