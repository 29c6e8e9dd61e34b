/*
 * Gson model for a milestones reply: a list of milestone entities, which stays null if the key is
 * absent.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckInMilestoneResponse {
    @SerializedName("milestones")
    public List<CheckInMilestoneEntity> milestones;

    public CheckInMilestoneResponse() {

    }

    @Override
    public String toString() {
        String milestonesString = "";
        // Null-safe: a null or empty list prints as "CheckInMilestoneResponse{}". Otherwise each
        // entity takes one line ending in a newline.
        if (milestones != null) for (CheckInMilestoneEntity item : milestones) {
            milestonesString += item.toString() + "\n";
        }

        return "CheckInMilestoneResponse{" +
                milestonesString +
                '}';
    }
}
