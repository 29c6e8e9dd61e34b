package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped plan list: the ids of the plans offered for the requested country and region.
 */
public class PlansResponse {

    @SerializedName("plan_ids")
    private List<String> mPlanIds;

    public List<String> getPlanIds() {
        return mPlanIds;
    }

    @Override
    public String toString() {
        return "PlansResponse{" +
                "mPlanIds=" + mPlanIds +
                '}';
    }
}
