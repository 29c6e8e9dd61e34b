package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped price of a bucket: each started bucket of size units (bytes, seconds or messages)
 * costs price. A size of 0 or a price of 0 costs nothing; an overage with price 0 and size -1
 * means the plan has no overage charge.
 */
public class UsageBucket {

    @SerializedName("size")
    private long mSize;

    @SerializedName("price")
    private float mPrice;

    public long getSize() {
        return mSize;
    }

    public float getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "UsageBucket{" +
                "mSize=" + mSize +
                ", mPrice=" + mPrice +
                '}';
    }
}
