/*
 * Names ad platforms by enum constant; a label matches only when it equals the constant's name,
 * case included.
 */
package com.velmera.media;

public enum VelmeRaPlatform {
    CSJ, GDT, HuiChuan, KS, UBX, AMPS, Sigmob, MS, FL, Other;

    public String getLabel() {
        return name();
    }

    /**
     * An unknown or null label gives Other.
     */
    public static VelmeRaPlatform getByLabel(String label) {
        for (VelmeRaPlatform platform : values()) {
            if (platform.getLabel().equals(label)) {
                return platform;
            }
        }
        return Other;
    }
}
