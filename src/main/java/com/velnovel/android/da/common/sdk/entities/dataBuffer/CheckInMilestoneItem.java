package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A check-in milestone, as saved by CheckInMilestoneHandler from the server's list: after the
 * given number of check-ins, between pointsMin and pointsMax points can be collected once. Table
 * and columns as PersistentStoreSdkConstants.CheckInMilestoneItem; the fields are declared in the
 * column order of the table created by Upgrade740To750.
 */
@DatabaseTable(tableName = "checkin_milestone_item")
public class CheckInMilestoneItem implements Parcelable {

    /* The server's id of the milestone. */
    @DatabaseField(columnName = "checkin_milestone_id", canBeNull = false, unique = true)
    private int mCheckInMilestoneId;

    /* Check-ins needed to reach the milestone. */
    @DatabaseField(columnName = "checkins")
    private int mCheckIns;

    /* 1 once collected. */
    @DatabaseField(columnName = "collected")
    private int mCollected;

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "points_max")
    private int mPointsMax;

    @DatabaseField(columnName = "points_min")
    private int mPointsMin;

    @DatabaseField(columnName = "type")
    private String mType;

    /**
     * Constructor used by ORMLite
     */
    public CheckInMilestoneItem() {
    }

    public CheckInMilestoneItem(int checkInMilestoneId, int checkIns, int pointsMin, int pointsMax, String type, int collected) {
        mCheckInMilestoneId = checkInMilestoneId;
        mCheckIns = checkIns;
        mPointsMin = pointsMin;
        mPointsMax = pointsMax;
        mType = type;
        mCollected = collected;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    protected CheckInMilestoneItem(Parcel in) {
        mCheckInMilestoneId = in.readInt();
        mCheckIns = in.readInt();
        mCollected = in.readInt();
        mId = in.readInt();
        mPointsMax = in.readInt();
        mPointsMin = in.readInt();
        mType = in.readString();
    }

    public int getCheckInMilestoneId() {
        return mCheckInMilestoneId;
    }

    public void setCheckInMilestoneId(int checkInMilestoneId) {
        mCheckInMilestoneId = checkInMilestoneId;
    }

    public int getCheckIns() {
        return mCheckIns;
    }

    public void setCheckIns(int checkIns) {
        mCheckIns = checkIns;
    }

    public int getCollected() {
        return mCollected;
    }

    public void setCollected(int collected) {
        mCollected = collected;
    }

    public int getPointsMax() {
        return mPointsMax;
    }

    public void setPointsMax(int pointsMax) {
        mPointsMax = pointsMax;
    }

    public int getPointsMin() {
        return mPointsMin;
    }

    public void setPointsMin(int pointsMin) {
        mPointsMin = pointsMin;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * True when the reward is a range (points_min below points_max) rather than a fixed amount.
     */
    public boolean hasVariableReward() {
        return mPointsMin != mPointsMax;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mCheckInMilestoneId);
        out.writeInt(mCheckIns);
        out.writeInt(mCollected);
        out.writeInt(mId);
        out.writeInt(mPointsMax);
        out.writeInt(mPointsMin);
        out.writeString(mType);
    }

    public static final Parcelable.Creator<CheckInMilestoneItem> CREATOR = new Parcelable.Creator<CheckInMilestoneItem>() {
        public CheckInMilestoneItem createFromParcel(Parcel in) {
            return new CheckInMilestoneItem(in);
        }

        public CheckInMilestoneItem[] newArray(int size) {
            return new CheckInMilestoneItem[size];
        }
    };

    @Override
    public String toString() {
        return "CheckInMilestoneItem{" +
                "mId=" + mId +
                ", mCheckInMilestoneId=" + mCheckInMilestoneId +
                ", mCheckIns=" + mCheckIns +
                ", mPointsMin=" + mPointsMin +
                ", mPointsMax=" + mPointsMax +
                ", mType=" + mType +
                ", mCollected=" + mCollected +
                '}';
    }
}
