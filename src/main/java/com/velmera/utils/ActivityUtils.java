/*
 * Keeps one shared tracker registered on the Application; each resume replaces a static weak
 * reference, which getTopActivity reads, null before any resume or once collected.
 */
package com.velmera.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the last resumed activity through the Application's lifecycle callbacks.
 */
public class ActivityUtils implements Application.ActivityLifecycleCallbacks {
    private static final ActivityUtils TRACKER = new ActivityUtils();
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);

    public static void init(Application application) {
        // Unregistering first keeps repeated init calls, one per constructed VelmeraSdkCore, from
        // registering the tracker twice.
        application.unregisterActivityLifecycleCallbacks(TRACKER);
        application.registerActivityLifecycleCallbacks(TRACKER);
    }

    public static Activity getTopActivity() {
        return topActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Nothing clears it on pause or destroy, so it can name an activity no longer in front
        // until that is collected.
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
