/*
 * The bidding answer, carrying only the server's winning unit under winning_ad.
 */
package com.velmera.media.model.bidding;

import com.google.gson.annotations.SerializedName;

public class BiddingBean {
    @SerializedName("winning_ad")
    private BidingUnitData winningAd;

    public BidingUnitData getWinningAd() {
        return winningAd;
    }
}
