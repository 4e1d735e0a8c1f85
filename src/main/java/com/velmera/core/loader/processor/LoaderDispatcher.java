/*
 * Results sit in slots, one for each loader index, guarded by the list's own monitor together with
 * a pending count and a done flag. Each answer fills its slot, and the answer that brings the
 * count to zero runs complete, as does the timeout task on the serial thread. complete claims the
 * done flag once, copies the slots and fills the ones still empty with bare failures. A loader
 * runs on the main thread or the shared pool as its mode asks, and a throw from execute becomes a
 * failure built from onException.
 */
package com.velmera.core.loader.processor;

import com.velmera.common.utils.ThreadPools;
import com.velmera.core.loader.processor.Loader.LoaderCallback;
import com.velmera.media.VelmeraAdapterError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Runs loaders all at once and calls back once, with one result a loader in their order, when all
 * have answered or the timeout has passed. A loader's first answer counts; one that has not
 * answered by the timeout is a failure with no result; answers after the callback are ignored.
 */
public class LoaderDispatcher {
    private static final LoaderDispatcher INSTANCE = new LoaderDispatcher();

    public static LoaderDispatcher getInstance() {
        return INSTANCE;
    }

    public <T> void dispatch(List<? extends Loader<T>> loaders, long timeoutMs, Consumer<List<LoaderResult<T>>> callback) {
        // Pre-filled with nulls so that set works at any index; null means not answered yet.
        List<LoaderResult<T>> results = new ArrayList<>(Collections.nCopies(loaders.size(), null));
        AtomicBoolean done = new AtomicBoolean(false);
        // An array, so the lambdas can count it down; it changes only under the results lock.
        int[] pending = {loaders.size()};
        Runnable complete = () -> {
            List<LoaderResult<T>> answered;
            synchronized (results) {
                // The last answer and the timeout race here; whichever comes second returns
                // without calling back.
                if (!done.compareAndSet(false, true)) return;
                answered = new ArrayList<>(results);
            }
            // Runs on the copy, outside the lock. The callback runs on the thread of the last
            // answer, or on the serial thread after a timeout.
            answered.replaceAll(result -> result != null ? result : new LoaderResult<>(LoaderResult.Status.FAILURE, null, null));
            callback.accept(answered);
        };
        BiConsumer<Integer, LoaderResult<T>> answer = (index, result) -> {
            synchronized (results) {
                // Drops late and repeated answers: a loader that calls onSuccess and then
                // onFailure keeps its success.
                if (done.get() || results.get(index) != null) return;
                results.set(index, result);
                // With three loaders the count goes 3, 2, 1, 0, and only the third answer goes on
                // to complete.
                if (--pending[0] > 0) return;
            }
            complete.run();
        };
        // No loaders: no timeout is scheduled, and the callback gets an empty list at once on the
        // caller's thread.
        if (loaders.isEmpty()) {
            complete.run();
            return;
        }
        // Scheduled before any loader starts; after a full answer it still fires, but the done
        // flag stops it.
        ThreadPools.postDelayed("LoaderDispatcher timeout", complete, timeoutMs);
        for (int i = 0; i < loaders.size(); i++) {
            Loader<T> loader = loaders.get(i);
            int index = i;
            Runnable task = () -> {
                try {
                    loader.execute(new LoaderCallback<T>() {
                        @Override
                        public void onSuccess(T result) {
                            answer.accept(index, new LoaderResult<>(LoaderResult.Status.SUCCESS, result, null));
                        }

                        @Override
                        public void onFailure(T result, VelmeraAdapterError error) {
                            answer.accept(index, new LoaderResult<>(LoaderResult.Status.FAILURE, result, error));
                        }
                    });
                } catch (Throwable e) {
                    // If execute throws after it has already answered, that first answer stands.
                    answer.accept(index, new LoaderResult<>(LoaderResult.Status.FAILURE, loader.onException(e),
                            new VelmeraAdapterError(1000, e.getMessage())));
                }
            };
            if (loader.getThreadMode() == Loader.ThreadMode.MAIN) {
                ThreadPools.run("LoaderDispatcher main", task);
            } else {
                ThreadPools.getExecutor().execute(task);
            }
        }
    }
}
