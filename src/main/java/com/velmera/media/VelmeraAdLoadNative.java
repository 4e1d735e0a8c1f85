/*
 * Contract for a native ad loader: set a listener and extras, load, check readiness, pass win or
 * loss prices, destroy.
 */
package com.velmera.media;

import android.os.Bundle;

import com.velmera.AdLoadListener;

import java.util.Map;

public interface VelmeraAdLoadNative {
    void setAdListener(AdLoadListener listener);

    void loadAd();

    void destroy();

    void setLocalExtra(Map<String, Object> extra);

    void setCustomExtra(Bundle extra);

    void winNotice(double price);

    void lossNotice(VelmeRaLossInfo lossInfo);

    boolean isReady();
}
