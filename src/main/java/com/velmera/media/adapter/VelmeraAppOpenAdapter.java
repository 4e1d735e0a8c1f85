/*
 * Adapter contract for app-open ads: load and show take the same params, activity and listener,
 * with outcomes arriving through listener callbacks.
 */
package com.velmera.media.adapter;

import android.app.Activity;

import com.velmera.impl.params.VelmeraAppOpenPlatformParamsImpl;
import com.velmera.media.adapter.listener.VelmeraAppOpenAdapterListener;

public interface VelmeraAppOpenAdapter extends VelmeraAdapter {
    void loadAppOpenAd(VelmeraAppOpenPlatformParamsImpl params, Activity activity, VelmeraAppOpenAdapterListener listener);

    void showAppOpenAd(VelmeraAppOpenPlatformParamsImpl params, Activity activity, VelmeraAppOpenAdapterListener listener);
}
