/*
 * Gson model for a bonus collection reply, holding a status, a message, the points collected, and
 * the resulting balance and total. Any key missing from the JSON leaves its field at 0 or null.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public class CollectBonusResponse {

    public CollectBonusResponse() {

    }

    @SerializedName("status")
    public int status;
    @SerializedName("message")
    public String message;
    @SerializedName("collected_bonus_points")
    public int collectedBonusPoints;
    @SerializedName("balance")
    public int balance;
    @SerializedName("total_points")
    public int totalPoints;

    @Override
    public String toString() {
        // There are no separators between parts, and totalPoints appears under the label
        // mTotalBalance. For example, status 1 begins "mStatus = 1mMessage = ...".
        return "CollectBonusResponse{" +
                "mStatus = " + status +
                "mMessage = " + ((message == null) ? "null" : message) +
                "mCollectedBonusPoints = " + collectedBonusPoints +
                "mBalance = " + balance +
                "mTotalBalance = " + totalPoints +
                '}';
    }
}
