package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's filter for recommended plans: carriers to leave out and the largest device count a
 * plan may have (0 means no limit). It is kept as Gson JSON under "recommended_plan_filter" and
 * passed to the engine as a Parcelable.
 */
public class RecommendedPlanFilter implements Parcelable
{
    /**
     * Names of the excluded carriers; empty, never null, for a new filter.
     */
    @SerializedName("carriers")
    private List<String> mCarriers = new ArrayList<String>();

    @SerializedName("max_lines")
    private int mMaxLines;

    public RecommendedPlanFilter()
    {
    }

    public RecommendedPlanFilter(Parcel in)
    {
        readFromParcel(in);
    }

    public List<String> getCarriers()
    {
        return mCarriers;
    }

    public void setCarriers(List<String> carriers)
    {
        mCarriers = carriers;
    }

    public int getMaxLines()
    {
        return mMaxLines;
    }

    public void setMaxLines(int maxLines)
    {
        mMaxLines = maxLines;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeStringList(mCarriers);
        out.writeInt(mMaxLines);
    }

    private void readFromParcel(Parcel in)
    {
        mCarriers = in.createStringArrayList();
        mMaxLines = in.readInt();
    }

    public static final Parcelable.Creator<RecommendedPlanFilter> CREATOR = new Parcelable.Creator<RecommendedPlanFilter>()
    {
        public RecommendedPlanFilter createFromParcel(Parcel in)
        {
            return new RecommendedPlanFilter(in);
        }

        public RecommendedPlanFilter[] newArray(int size)
        {
            return new RecommendedPlanFilter[size];
        }
    };

    @Override
    public String toString()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mCarriers [%s]", mCarriers == null ? null : StringUtils.join(mCarriers, "|")));
        fields.add(Logger.format("mMaxLines [%d]", mMaxLines));
        return StringUtils.join(fields, ",");
    }
}
