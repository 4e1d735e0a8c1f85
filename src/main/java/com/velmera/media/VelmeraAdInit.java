/*
 * Contract for initialising the SDK from a config, answering through the listener.
 */
package com.velmera.media;

import com.velmera.sdk.VelmeraInitConfig;
import com.velmera.sdk.VelmeraSdkInitListener;

public interface VelmeraAdInit {
    void initAd(VelmeraInitConfig config, VelmeraSdkInitListener listener);
}
