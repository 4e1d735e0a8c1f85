/*
 * A loader's outcome: its status, its result if any, and a failure's error. Both result and error
 * are null for a loader that never answered.
 */
package com.velmera.core.loader.processor;

import com.velmera.media.VelmeraAdapterError;

public class LoaderResult<T> {
    public enum Status {
        SUCCESS, FAILURE
    }

    private final Status status;
    private final T result;
    private final VelmeraAdapterError error;

    public LoaderResult(Status status, T result, VelmeraAdapterError error) {
        this.status = status;
        this.result = result;
        this.error = error;
    }

    public Status getStatus() {
        return status;
    }

    public T getResult() {
        return result;
    }

    public VelmeraAdapterError getError() {
        return error;
    }
}
