package com.velmera.media.model.bidding;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The body of a bidding request: the placement, the request's local extra and the loaded units.
 */
public class BiddingParams {
    @SerializedName("placement_id")
    private final String placement;
    @SerializedName("extra")
    private final Map<String, Object> extra;
    @SerializedName("format")
    private final String format;
    @SerializedName("units")
    private final List<BidingUnitData> units;

    public BiddingParams(String placement, Map<String, Object> extra, String format, List<BidingUnitData> units) {
        this.placement = placement;
        this.extra = extra;
        this.format = format;
        this.units = units;
    }
}
