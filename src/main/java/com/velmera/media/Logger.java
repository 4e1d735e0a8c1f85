/*
 * Writes Android info and error logs under tags prefixed with Velmera-, so tag Ads becomes
 * Velmera-Ads.
 */
package com.velmera.media;

import android.util.Log;

import com.velmera.core.VelmeraConfig;

public class Logger {
    private static final String PREFIX = "Velmera-";

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    /**
     * Internal detail, logged only while the served config turns debugging on.
     */
    public static void iInner(String tag, String msg) {
        if (VelmeraConfig.debugEnabled) {
            i(tag, msg);
        }
    }

    /**
     * Instance methods forward to the same log calls, so they share the prefix.
     */
    public void iLog(String tag, String msg) {
        i(tag, msg);
    }

    public void eLog(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
