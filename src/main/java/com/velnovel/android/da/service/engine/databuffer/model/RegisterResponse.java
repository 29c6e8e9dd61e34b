/*
 * Gson model for a registration reply. The list of completed ids starts out empty, so it stays
 * empty when the key is missing.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RegisterResponse {
    @SerializedName("status")
    public int status;
    @SerializedName("message")
    public String message;
    /**
     * Gson replaces this default with null if the JSON holds an explicit null for the key, which
     * is why toString checks for null.
     */
    @SerializedName("completed_survey_ids")
    public List<Integer> completedSurveyIds = new ArrayList<Integer>();

    public RegisterResponse() {

    }

    @Override
    public String toString() {
        return "RegisterResponse{" +
                "mStatus = " + status +
                "mMessage = " + ((message == null) ? "null" : message) +
                "mSurveyIds = " + ((completedSurveyIds == null) ? "null" : completedSurveyIds) +
                '}';
    }
}
