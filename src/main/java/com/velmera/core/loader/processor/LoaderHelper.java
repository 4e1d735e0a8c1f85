package com.velmera.core.loader.processor;

import com.velmera.core.VelmeraConfig;

import java.util.Collections;
import java.util.function.Consumer;

public class LoaderHelper {

    /**
     * Runs one loader and hands on its result, or a failure after VelmeraConfig.showTimeout.
     */
    public static <T> void observe(Loader<T> loader, Consumer<LoaderResult<T>> callback) {
        LoaderDispatcher.getInstance().dispatch(Collections.singletonList(loader), VelmeraConfig.showTimeout,
                results -> callback.accept(results.get(0)));
    }
}
