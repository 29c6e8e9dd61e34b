/*
 * Gson model for one check-in milestone, read from the JSON keys in its annotations. Missing
 * numeric keys stay 0 and a missing type stays null.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public final class CheckInMilestoneEntity {
    @SerializedName("id")
    public int id;
    @SerializedName("checkins")
    public int checkins;
    @SerializedName("points_min")
    public int pointsMin;
    @SerializedName("points_max")
    public int pointsMax;
    @SerializedName("type")
    public String type;
    /**
     * An int, not a boolean; the code shown here does not interpret its value.
     */
    @SerializedName("collected")
    public int collected;

    @Override
    public String toString() {
        // Only checkins and pointsMin are wrapped in single quotes; the other values are printed
        // bare.
        return "CheckInMilestoneEntity{" +
                "mId=" + id +
                ", mCheckins='" + checkins + "'" +
                ", mPointsMin='" + pointsMin + "'" +
                ", mPointsMax=" + pointsMax +
                ", mType=" + type +
                ", mCollected=" + collected +
                '}';
    }
}
