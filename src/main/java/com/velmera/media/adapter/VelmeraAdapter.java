package com.velmera.media.adapter;

import android.app.Activity;

import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;

/**
 * One ad platform as the SDK sees it; the platform's adapter class implements it.
 */
public interface VelmeraAdapter {
    void initializes(VelmeraInitAdapterParamsImpl params, Activity activity, OnCompletionListener listener);

    Boolean shouldInitializeOnUiThread();

    void destroy();

    boolean isReady();

    enum InitializationStatus {
        INITIALIZED_SUCCESS, INITIALIZED_FAILURE
    }

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String message);
    }
}
