/*
 * Gson model for a check-in reply holding a status, a message, a countdown stored as a long, and a
 * count. Any key missing from the JSON leaves its field at 0 or null.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public class CheckInResponse {
    @SerializedName("status")
    public int status;
    @SerializedName("message")
    public String message;
    @SerializedName("checkin_countdown")
    public long checkInCountdown;
    @SerializedName("checkin_count")
    public int checkInCount;

    public CheckInResponse() {

    }

    @Override
    public String toString() {
        return "CheckInResponse{" +
                "mStatus = " + status +
                "mMessage = " + ((message == null) ? "null" : message) +
                "mCheckInCountdown = " + checkInCountdown +
                "mCheckInCount = " + checkInCount +
                '}';
    }
}
