package com.velmera.utils;

public class VelmeraUtils {

    /**
     * Reads a number (Gson gives doubles) or a numeric string as an int; anything else is 0.
     */
    public static int safeToInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        return 0;
    }

    public static boolean isValidString(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
