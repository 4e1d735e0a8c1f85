/*
 * Immutable holder of the application id passed to SDK initialisation.
 */
package com.velmera.sdk;

public class VelmeraInitConfig {
    private final String applicationId;

    public VelmeraInitConfig(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
