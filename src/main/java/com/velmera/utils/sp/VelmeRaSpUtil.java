/*
 * Reads and writes strings in one private preferences file.
 */
package com.velmera.utils.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmera.sdk.VelmeraSdkConfiguration;

/**
 * The SDK's own SharedPreferences in the app's storage.
 */
public class VelmeRaSpUtil {
    private static final String NAME = "velmera_sp";

    private static SharedPreferences prefs() {
        // Needs the Application set by constructing VelmeraSdkCore; before that it is null and
        // this throws.
        return VelmeraSdkConfiguration.getApplication().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key reads as an empty string.
        return prefs().getString(key, "");
    }
}
