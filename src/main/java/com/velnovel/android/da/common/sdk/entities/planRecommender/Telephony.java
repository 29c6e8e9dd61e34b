package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped allowance shared by the voice and text parts of a plan: long distance and free
 * numbers on top of Usage.
 */
public class Telephony extends Usage {

    /* Countries (ISO) calls to which count as domestic. */
    @SerializedName("plan_covered_long_distance")
    protected List<String> mPlanCoveredLongDistance;

    @SerializedName("long_distance")
    protected List<LongDistance> mLongDistance;

    @SerializedName("long_distance_default_cost")
    protected UsageBucket mLongDistanceDefaultCost;

    /* How many of the most used numbers are free. */
    @SerializedName("free_numbers")
    protected int mFreeNumbers;

    @SerializedName("free_incoming_cost")
    protected float mFreeIncomingCost = -1f;

    public List<String> getPlanCoveredlongDistance() {
        return mPlanCoveredLongDistance;
    }

    public List<LongDistance> getLongDistance() {
        return mLongDistance;
    }

    public UsageBucket getLongDistanceDefaultCost() {
        return mLongDistanceDefaultCost;
    }

    public int getFreeNumbers() {
        return mFreeNumbers;
    }
}
