/*
 * Gson model for a balance reply. Each field is filled from the JSON key named in its annotation,
 * and keys absent from the reply leave the field at 0.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public class BalanceResponse {
    public BalanceResponse() {

    }

    @SerializedName("balance")
    public int balance;
    @SerializedName("bonus_balance")
    public int bonusBalance;
    @SerializedName("max_balance")
    public int maxBalance;
    @SerializedName("total_points")
    public int totalPoints;
    @SerializedName("checkin_countdown")
    public long checkInCountdown;
    @SerializedName("checkin_count")
    public int checkInCount;

    @Override
    public String toString() {
        // Parts are joined with no separators, and totalPoints is printed under the label
        // mTotalBalance. For example, balance 5 and bonus 2 start as "mBalance = 5mBonusBalance =
        // 2".
        return "BalanceResponse{" +
                "mBalance = " + balance +
                "mBonusBalance = " + bonusBalance +
                "mMaxBalance = " + maxBalance +
                "mTotalBalance = " + totalPoints +
                "mCheckInCountdown = " + checkInCountdown +
                "mCheckInCount = " + checkInCount +
                '}';
    }
}
