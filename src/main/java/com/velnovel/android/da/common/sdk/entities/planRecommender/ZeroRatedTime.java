package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Gson-mapped zero-rated time slot: from start ("H:M") for duration minutes on the given days
 * ("mon" ... "sun").
 */
public class ZeroRatedTime {

    @SerializedName("days_of_week")
    private String[] mDaysOfWeek;

    @SerializedName("start")
    private String mStart;

    @SerializedName("duration")
    private int mDuration;

    public String[] getDaysOfWeek() {
        return mDaysOfWeek;
    }

    public String getStart() {
        return mStart;
    }

    public int getDuration() {
        return mDuration;
    }

    @Override
    public String toString() {
        return "ZeroRatedTime{" +
                "mDaysOfWeek=" + Arrays.toString(mDaysOfWeek) +
                ", mStart='" + mStart + '\'' +
                ", mDuration=" + mDuration +
                '}';
    }
}
