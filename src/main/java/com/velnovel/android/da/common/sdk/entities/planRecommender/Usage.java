package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped allowance of a plan, shared by its data, voice and text parts. A limit of -1 means
 * unlimited. Not the stored usage row (common.sdk.entities.Usage).
 */
public class Usage {

    @SerializedName("limit")
    protected long mLimit;

    @SerializedName("overage_cost")
    protected UsageBucket mOverageCost;

    /* Networks (MCC) the plan treats as domestic. */
    @SerializedName("plan_covered_roaming")
    protected List<String> mPlanCoveredRoaming;

    @SerializedName("roaming")
    protected List<Roaming> mRoaming;

    @SerializedName("roaming_default_cost")
    protected UsageBucket mRoamingDefaultCost;

    @SerializedName("zero_rated_time_slots")
    protected List<ZeroRatedTime> mZeroRatedTimeSlots;

    /* As the feature costs of Voice: -1 when the plan has no rollover, 0 when it is included. */
    @SerializedName("roll_over_cost")
    protected float mRollOverCost = -1f;

    public long getLimit() {
        return mLimit;
    }

    public UsageBucket getOverageCost() {
        return mOverageCost;
    }

    public List<String> getPlanCoveredRoaming() {
        return mPlanCoveredRoaming;
    }

    public List<Roaming> getRoaming() {
        return mRoaming;
    }

    public UsageBucket getRoamingDefaultCost() {
        return mRoamingDefaultCost;
    }

    public List<ZeroRatedTime> getZeroRatedTimeSlots() {
        return mZeroRatedTimeSlots;
    }

    public float getRollOverCost() {
        return mRollOverCost;
    }
}
