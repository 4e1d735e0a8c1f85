package com.velmera.utils;

import android.os.Bundle;

import java.util.Map;

public class BundleUtils {

    /**
     * Strings, booleans and numbers keep their kind (numbers as doubles, as Gson reads them);
     * anything else is put as its JSON text.
     */
    public static Bundle mapToBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if (map == null) {
            return bundle;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else if (value != null) {
                bundle.putString(entry.getKey(), GsonUtils.toJson(value));
            }
        }
        return bundle;
    }
}
