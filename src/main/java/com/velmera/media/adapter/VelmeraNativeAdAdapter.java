/*
 * Adapter contract for native ads; loading returns nothing, so the ad or its error arrives through
 * the listener.
 */
package com.velmera.media.adapter;

import android.app.Activity;

import com.velmera.impl.params.VelmeraNativePlatformParamsImpl;
import com.velmera.media.adapter.listener.VelmeraNativeAdAdapterListener;

public interface VelmeraNativeAdAdapter extends VelmeraAdapter {
    void loadNativeAd(VelmeraNativePlatformParamsImpl params, Activity activity, VelmeraNativeAdAdapterListener listener);
}
