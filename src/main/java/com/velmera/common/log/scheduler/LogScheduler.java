/*
 * Events added from any thread gather in one shared queue. The first add after a flush schedules a
 * single delayed flush on the serial thread, and later adds only join the queue. The flush drains
 * everything present into one batch and sends it through NetManager.report. A failed batch is
 * logged and not queued again.
 */
package com.velmera.common.log.scheduler;

import com.velmera.NetCallback;
import com.velmera.common.utils.ThreadPools;
import com.velmera.core.net.NetManager;
import com.velmera.media.Logger;
import com.velmera.media.model.BaseBean;
import com.velmera.utils.VelmeraUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues report events and posts them in batches to the server's report endpoint, one batch
 * log_interval ms after the first event that found the queue idle.
 */
public class LogScheduler {
    private static final String TAG = "LogScheduler";
    private static final ConcurrentLinkedQueue<Map<String, Object>> QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * True while a flush is pending; compareAndSet lets only one of many racing adds schedule it.
     */
    private static final AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * Read when a flush is scheduled, so a new log_interval applies from the next batch; only
     * positive values replace the 5000 ms default.
     */
    private static volatile long intervalMs = 5000;

    public static void add(Map<String, Object> event) {
        QUEUE.add(event);
        if (scheduled.compareAndSet(false, true)) {
            ThreadPools.postDelayed(TAG, LogScheduler::flush, intervalMs);
        }
    }

    public static void updateConfig(Map<String, Object> extra) {
        if (extra != null && VelmeraUtils.safeToInt(extra.get("log_interval")) > 0) {
            intervalMs = VelmeraUtils.safeToInt(extra.get("log_interval"));
        }
    }

    private static void flush() {
        // Cleared before draining, so an add that races with this flush schedules another one
        // rather than waiting for an event that never comes.
        scheduled.set(false);
        List<Map<String, Object>> batch = new ArrayList<>();
        Map<String, Object> event;
        while ((event = QUEUE.poll()) != null) {
            batch.add(event);
        }
        // An empty queue at this point happens when a racing add's event was already drained by
        // the flush before.
        if (batch.isEmpty()) {
            return;
        }
        NetManager.report(batch, new NetCallback<BaseBean<Object>>() {
            @Override
            public void onSuccess(BaseBean<Object> result) {
                Logger.iInner(TAG, "reported " + batch.size());
            }

            @Override
            public void onFailure(int code, String message) {
                // The batch was already taken from the queue, so its events are lost.
                Logger.i(TAG, "report failed, " + batch.size() + " events dropped: " + code + " " + message);
            }
        });
    }
}
