/*
 * Gson model for a redeem reply made of a status code and an optional message. A missing status
 * stays 0 and a missing message stays null.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public class RedeemResponse {
    @SerializedName("status")
    public int status;
    @SerializedName("message")
    public String message;

    public RedeemResponse() {

    }

    @Override
    public String toString() {
        return "RedeemResponse{" +
                "mStatus = " + status +
                "mMessage = " + ((message == null) ? "null" : message) +
                '}';
    }
}
