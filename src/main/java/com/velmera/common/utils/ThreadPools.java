package com.velmera.common.utils;

import android.os.Handler;
import android.os.Looper;

import com.velmera.media.Logger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's threads: the main thread, one serial background thread, and a pool for parallel work.
 * A task that throws is logged under its name.
 */
public class ThreadPools {
    private static final String TAG = "ThreadPools";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ScheduledExecutorService SERIAL = Executors.newSingleThreadScheduledExecutor();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Runs the task later on the main thread.
     */
    public static void run(String name, Runnable task) {
        MAIN.post(named(name, task));
    }

    /**
     * Runs the task on the serial thread, after every task posted before it.
     */
    public static void post(String name, Runnable task) {
        SERIAL.execute(named(name, task));
    }

    public static void postDelayed(String name, Runnable task, long delayMs) {
        SERIAL.schedule(named(name, task), delayMs, TimeUnit.MILLISECONDS);
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    /**
     * The pools are fixed; no key of the served extra sizes them.
     */
    public static void updateConfig(Map<String, Object> extra) {
    }

    private static Runnable named(String name, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.i(TAG, name + " failed: " + t);
            }
        };
    }
}
