/*
 * Carries an app-open unit's params: the unit id, extras and ad info go to the native params base,
 * and a container with a width and height are added for showing.
 */
package com.velmera.impl.params;

import android.os.Bundle;
import android.view.ViewGroup;

import com.velmera.media.VelmeraAdInfo;

import java.util.Map;

/**
 * The native load params plus where and how large an app-open ad shows; loads pass no container.
 */
public class VelmeraAppOpenPlatformParamsImpl extends VelmeraNativePlatformParamsImpl {
    private final ViewGroup container;
    private final int width;
    private final int height;

    /**
     * The base constructor stores the unit id, extras and ad info; this class keeps only the
     * container and the size.
     */
    public VelmeraAppOpenPlatformParamsImpl(String unitId, ViewGroup container, int width, int height,
                                            Map<String, Object> localExtra, Bundle customExtra, VelmeraAdInfo adInfo) {
        super(unitId, localExtra, customExtra, adInfo);
        this.container = container;
        this.width = width;
        this.height = height;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
