/*
 * Wraps one shared Gson for JSON reads and writes; the Type overload parses generic types such as
 * the maps getMapType builds.
 */
package com.velmera.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    /**
     * Builds a parameterised type such as Map<String, Object>, which a plain Class argument cannot
     * express.
     */
    public static Type getMapType(Class<?> keyType, Class<?> valueType) {
        return TypeToken.getParameterized(Map.class, keyType, valueType).getType();
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
