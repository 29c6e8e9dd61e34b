/*
 * Gson model for a verification reply with a status and a message. A missing status stays 0 and a
 * missing message stays null.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public class VerificationResponse {
    @SerializedName("status")
    public int status;
    @SerializedName("message")
    public String message;

    public VerificationResponse() {

    }

    @Override
    public String toString() {
        return "VerificationResponse{" +
                "mStatus = " + status +
                "mMessage = " + ((message == null) ? "null" : message) +
                '}';
    }
}
