package com.velmera.media.adapter;

import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdFormat;

/**
 * The base every platform adapter extends. By default it initialises, loads, shows and destroys
 * off the main thread.
 */
public abstract class VelmeraAdapterBase implements VelmeraAdapter {

    /**
     * Tells the platform whether its ad won the bidding, with the winner's platform and price.
     */
    public abstract void onBidingCallback(boolean win, VelmeRaLossInfo info);

    @Override
    public Boolean shouldInitializeOnUiThread() {
        return false;
    }

    public Boolean shouldLoadAdsOnUiThread(VelmeraAdFormat format) {
        return false;
    }

    public Boolean shouldShowAdsOnUiThread(VelmeraAdFormat format) {
        return false;
    }

    public Boolean shouldDestroyOnUiThread() {
        return false;
    }
}
