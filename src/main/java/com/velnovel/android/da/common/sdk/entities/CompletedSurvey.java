package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A survey the user has finished, mapped to a row in the "completed_survey" table. Each survey id
 * is stored at most once.
 */
@DatabaseTable(tableName = "completed_survey")
public class CompletedSurvey implements Parcelable
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "survey_id", canBeNull = false, unique = true)
    private int mSurveyId;

    /**
     * When the survey was completed, in epoch milliseconds.
     */
    @DatabaseField(columnName = "timestamp", canBeNull = false)
    private long mTimestamp;

    /**
     * Constructor used by ORMLite
     */
    public CompletedSurvey()
    {
    }

    public CompletedSurvey(Parcel in)
    {
        readFromParcel(in);
    }

    public void setSurveyId(int surveyId)
    {
        mSurveyId = surveyId;
    }

    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    public static final Parcelable.Creator<CompletedSurvey> CREATOR = new Parcelable.Creator<CompletedSurvey>()
    {
        public CompletedSurvey createFromParcel(Parcel in)
        {
            return new CompletedSurvey(in);
        }

        public CompletedSurvey[] newArray(int size)
        {
            return new CompletedSurvey[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeInt(mSurveyId);
        dest.writeLong(mTimestamp);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mSurveyId = in.readInt();
        mTimestamp = in.readLong();
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mSurveyId [%d]", mSurveyId));
        fields.add(Logger.format("mTimestamp [%d]", mTimestamp));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}
