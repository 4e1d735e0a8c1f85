/*
 * Pairs a numeric code with a message for an SDK or adapter failure; VelmeraReportUtils copies
 * both into report events.
 */
package com.velmera.media;

public class VelmeraAdapterError {
    /**
     * The shared constants use codes 4001 to 4007 in declaration order, so BAD_REQUEST is 4001 and
     * BIDDING_DESTROY is 4007.
     */
    public static final VelmeraAdapterError BAD_REQUEST = new VelmeraAdapterError(4001, "bad request");
    public static final VelmeraAdapterError NOT_INITIALIZED = new VelmeraAdapterError(4002, "sdk not initialized");
    public static final VelmeraAdapterError NO_FILL = new VelmeraAdapterError(4003, "no fill");
    public static final VelmeraAdapterError AD_NOT_READY = new VelmeraAdapterError(4004, "ad not ready");
    public static final VelmeraAdapterError NO_CONNECTION = new VelmeraAdapterError(4005, "no connection");
    public static final VelmeraAdapterError LOAD_DESTROY = new VelmeraAdapterError(4006, "destroyed while loading");
    public static final VelmeraAdapterError BIDDING_DESTROY = new VelmeraAdapterError(4007, "destroyed while bidding");

    private final int code;
    private final String message;

    /**
     * Public, so codes outside the constants can be built; neither argument is checked.
     */
    public VelmeraAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
