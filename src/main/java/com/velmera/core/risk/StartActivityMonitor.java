package com.velmera.core.risk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velmera.core.manager.AdManager;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.utils.ActivityUtils;

import java.util.function.Consumer;

/**
 * While enabled and an ad shows, hands each activity that is created to the listener, with its
 * intent's action and whether it followed a click on the ad.
 */
public class StartActivityMonitor extends ActivityUtils {
    private static final StartActivityMonitor MONITOR = new StartActivityMonitor();
    private static volatile boolean enabled;
    private static volatile VelmeraAdInfo showingAd;
    private static volatile Consumer<ClickInfo> listener;

    public static void init(Application application, Consumer<ClickInfo> clickListener) {
        listener = clickListener;
        application.unregisterActivityLifecycleCallbacks(MONITOR);
        application.registerActivityLifecycleCallbacks(MONITOR);
        enabled = true;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void onAdShow(VelmeraAdInfo adInfo) {
        showingAd = adInfo;
    }

    public static void onAdClose() {
        showingAd = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Consumer<ClickInfo> current = listener;
        if (enabled && showingAd != null && current != null) {
            current.accept(new ClickInfo(activity.getIntent().getAction(),
                    AdManager.isClickJump() ? Type.CLICK_JUMP : Type.NO_CLICK_JUMP, "onActivityCreated"));
        }
    }

    public enum Type {
        // the start followed a click on the showing ad
        CLICK_JUMP,
        // the start came with no click before it
        NO_CLICK_JUMP
    }

    public static class ClickInfo {
        private final String action;
        private final Type type;
        private final String method;

        ClickInfo(String action, Type type, String method) {
            this.action = action;
            this.type = type;
            this.method = method;
        }

        public String getAction() {
            return action;
        }

        public Type getType() {
            return type;
        }

        public String getMethod() {
            return method;
        }
    }
}
