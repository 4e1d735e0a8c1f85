/*
 * Callbacks an app-open adapter fires: a load with the platform's ad object or a failure, a
 * display or display failure, a click and a hide, each with extras.
 */
package com.velmera.media.adapter.listener;

import android.os.Bundle;

import com.velmera.media.VelmeraAdapterError;

public interface VelmeraAppOpenAdapterListener {
    void onAppOpenAdLoaded(Bundle extra, Object appOpenAd);

    void onAppOpenAdLoadFailed(Bundle extra, VelmeraAdapterError error);

    void onAppOpenAdDisplayed(Bundle extra);

    void onAppOpenAdDisplayFailed(Bundle extra, VelmeraAdapterError error);

    void onAppOpenAdClicked(Bundle extra);

    void onAppOpenAdHidden(Bundle extra);
}
