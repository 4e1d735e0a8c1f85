package com.velmera;

import android.util.SparseArray;

import com.velmera.media.VelmeraAdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Reads an ad's material from a platform's loaded ad object along the platform's field mapping.
 * Path steps are '/'-separated, and an empty step is skipped: a name reads a field (of any access,
 * superclasses too) or a key of a Map or JSONObject; [n] takes item n of a List, array or
 * JSONArray; {n} takes key n of a Map or SparseArray; a-b tries a, then b. A step that finds
 * nothing leaves its entry empty.
 */
public class AdLoadHelper {
    private static final AtomicInteger loadOrder = new AtomicInteger();

    /**
     * Fills the ad info's material, then calls back with the running load order and the ad info.
     */
    public static void load(Object ad, VelmeraAdInfo adInfo, AdFieldMapping mapping, BiConsumer<Integer, VelmeraAdInfo> callback) {
        if (mapping != null) {
            Object root = follow(ad, mapping.path);
            String[] fields = mapping.fields.split(",", -1);
            String[] values = new String[7];
            for (int i = 0; i < values.length && i < fields.length; i++) {
                Object value = "*".equals(fields[i]) ? null : follow(root, fields[i]);
                values[i] = value == null ? null : String.valueOf(value);
            }
            adInfo.setMaterial(values);
        }
        callback.accept(loadOrder.incrementAndGet(), adInfo);
    }

    static Object follow(Object from, String path) {
        Object current = from;
        for (String step : path.split("/")) {
            if (!step.isEmpty()) {
                current = step(current, step);
            }
        }
        return current;
    }

    private static Object step(Object from, String step) {
        if (from == null) {
            return null;
        }
        if (step.contains("-")) {
            for (String alternative : step.split("-")) {
                Object value = step(from, alternative);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }
        try {
            if (step.startsWith("[") && step.endsWith("]")) {
                int index = Integer.parseInt(step.substring(1, step.length() - 1));
                if (from instanceof List) {
                    return index < ((List<?>) from).size() ? ((List<?>) from).get(index) : null;
                }
                if (from instanceof JSONArray) {
                    return ((JSONArray) from).opt(index);
                }
                return from.getClass().isArray() && index < Array.getLength(from) ? Array.get(from, index) : null;
            }
            if (step.startsWith("{") && step.endsWith("}")) {
                int key = Integer.parseInt(step.substring(1, step.length() - 1));
                if (from instanceof SparseArray) {
                    return ((SparseArray<?>) from).get(key);
                }
                if (from instanceof Map) {
                    Object value = ((Map<?, ?>) from).get(key);
                    return value != null ? value : ((Map<?, ?>) from).get(String.valueOf(key));
                }
                return null;
            }
            if (from instanceof Map) {
                return ((Map<?, ?>) from).get(step);
            }
            if (from instanceof JSONObject) {
                return ((JSONObject) from).opt(step);
            }
            for (Class<?> type = from.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(step);
                    field.setAccessible(true);
                    return field.get(from);
                } catch (NoSuchFieldException ignored) {
                    // look in the superclass
                }
            }
        } catch (Exception ignored) {
            // a step that cannot be read finds nothing
        }
        return null;
    }
}
