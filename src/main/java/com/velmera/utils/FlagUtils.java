package com.velmera.utils;

import java.util.UUID;

public class FlagUtils {

    /**
     * A random UUID led by the creation time in hex, so ids also sort by when they were made.
     */
    public static String generateHybridUUID() {
        return Long.toHexString(System.currentTimeMillis()) + "-" + UUID.randomUUID();
    }

    public static long getBidingTime() {
        return System.currentTimeMillis();
    }
}
