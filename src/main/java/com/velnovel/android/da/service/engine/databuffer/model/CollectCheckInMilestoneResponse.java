/*
 * Gson model for a milestone collection reply: a status, a message, and the points awarded. A
 * missing key leaves its field at 0 or null.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public class CollectCheckInMilestoneResponse {
    @SerializedName("status")
    public int status;
    @SerializedName("message")
    public String message;
    @SerializedName("points")
    public int points;

    public CollectCheckInMilestoneResponse() {

    }

    @Override
    public String toString() {
        return "CollectCheckInMilestoneResponse{" +
                "mStatus = " + status +
                "mMessage = " + ((message == null) ? "null" : message) +
                "mPoints = " + points +
                '}';
    }
}
