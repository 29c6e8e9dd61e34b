/*
 * Request body that carries a single milestone id, serialized under the key checkin_milestone_id.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public final class CollectCheckInMilestoneRequest {
    @SerializedName("checkin_milestone_id")
    public int checkInMilestoneId;

    @Override
    public String toString() {
        return "CollectCheckInMilestoneRequest{" +
                "mCheckInMilestoneId = " + checkInMilestoneId +
                '}';
    }
}
