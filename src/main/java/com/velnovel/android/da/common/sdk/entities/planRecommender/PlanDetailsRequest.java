package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body of the plan details request: the plan ids, comma-joined.
 */
public class PlanDetailsRequest {

    @SerializedName("plan_ids")
    private String mPlanIds;

    public void setPlanIds(String planIds) {
        mPlanIds = planIds;
    }

    @Override
    public String toString() {
        return "PlanDetailsRequest{" +
                "mPlanIds='" + mPlanIds + '\'' +
                '}';
    }
}
