/*
 * Keeps one bidding round's id and duration as report parameters; reset starts a round, begin and
 * finish time it.
 */
package com.velmera;

import com.velmera.utils.FlagUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One bidding round: its id and how long it took, carried by the bidding report.
 */
public class BiddingRecord {
    private String id;
    private long beginTime;
    private Map<String, Object> reportParams = new HashMap<>();

    public void reset() {
        id = FlagUtils.generateHybridUUID();
        beginTime = 0;
        // A new map on each reset, so a map handed out earlier still holds the previous round's
        // values.
        reportParams = new HashMap<>();
        reportParams.put("biding_id", id);
    }

    public void begin() {
        beginTime = System.currentTimeMillis();
    }

    public void finish() {
        // Without begin since the last reset, the duration is 0 and not the current time.
        reportParams.put("biding_duration", beginTime == 0 ? 0 : System.currentTimeMillis() - beginTime);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getReportParams() {
        return reportParams;
    }
}
