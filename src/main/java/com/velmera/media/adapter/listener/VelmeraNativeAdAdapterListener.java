/*
 * A native adapter's load outcome: the platform's ad object or an error, each with extras.
 */
package com.velmera.media.adapter.listener;

import android.os.Bundle;

import com.velmera.media.VelmeraAdapterError;

public interface VelmeraNativeAdAdapterListener {
    void onNativeAdLoaded(Bundle extra, Object nativeAd);

    void onNativeAdLoadFailed(Bundle extra, VelmeraAdapterError error);
}
