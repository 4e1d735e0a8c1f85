package com.velmera;

import android.os.Bundle;
import android.view.ViewGroup;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * One ad request of the app: its placement, listener, extras and, for ads that show in the app's
 * layout, the container and size to show in.
 */
public class AdRequest implements AdRequestHolder {
    public volatile AdLoadListener listener;
    public WeakReference<ViewGroup> container;
    public int width;
    public int height;
    private final String placementId;
    private final VelmeraAdFormat format;
    private final VelmeraAdInfo adInfo;
    private final Map<String, Object> localExtra = new HashMap<>();
    private Bundle customExtra = new Bundle();

    public AdRequest(String placementId, AdLoadListener listener, VelmeraAdFormat format, String requestId) {
        this.placementId = placementId;
        this.listener = listener;
        this.format = format;
        this.adInfo = new VelmeraAdInfo(placementId, format, requestId);
    }

    public String getPlacement() {
        return placementId;
    }

    public VelmeraAdFormat getFormat() {
        return format;
    }

    @Override
    public VelmeraAdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * The app's local extra, handed to each adapter's load and sent with the bidding request.
     */
    public Map<String, Object> getExtra() {
        return localExtra;
    }

    public Bundle getCustomExtra() {
        return customExtra;
    }

    public void applyLocalExtra(Map<String, Object> extra) {
        if (extra != null) {
            localExtra.putAll(extra);
        }
    }

    public void applyCustomExtra(Bundle extra) {
        if (extra != null) {
            customExtra.putAll(extra);
        }
    }

    public void release() {
        listener = null;
        container = null;
        localExtra.clear();
        customExtra = new Bundle();
    }
}
