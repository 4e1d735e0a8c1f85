package com.velmera.core.loader.processor;

import com.velmera.media.VelmeraAdapterError;

/**
 * One unit of work that the dispatcher runs on the thread its mode asks for and that answers
 * once through its callback.
 */
public interface Loader<T> {
    ThreadMode getThreadMode();

    void execute(LoaderCallback<T> callback);

    /**
     * The result that a throw from execute stands for; it is dispatched as a failure.
     */
    T onException(Throwable e);

    enum LoadOperation {
        LOAD, SHOW, DESTROY
    }

    enum ThreadMode {
        MAIN, ASYNC
    }

    interface LoaderCallback<T> {
        void onSuccess(T result);

        void onFailure(T result, VelmeraAdapterError error);
    }
}
