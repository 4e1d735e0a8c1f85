/*
 * Callbacks that the app gets over one request's life, from load or load failure through display
 * and click to hiding.
 */
package com.velmera;

import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;

/**
 * The app's listener of one ad request.
 */
public interface AdLoadListener {
    void onAdLoad(VelmeraAdInfo adInfo);

    /**
     * A load failure gives the placement id instead of an ad info.
     */
    void onAdLoadFail(String placementId, VelmeraAdapterError error);

    void onAdDisplayed(VelmeraAdInfo adInfo);

    void onAdDisplayedFailed(VelmeraAdInfo adInfo, VelmeraAdapterError error);

    void onAdClicked(VelmeraAdInfo adInfo);

    void onAdHidden(VelmeraAdInfo adInfo);
}
