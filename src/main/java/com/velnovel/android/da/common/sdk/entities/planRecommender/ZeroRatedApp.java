package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped app entry. Any key missing from the JSON leaves its field null, and toString then
 * prints it as 'null' inside quotes.
 */
public class ZeroRatedApp {

    /* The name of the zero rated app. */
    @SerializedName("name")
    private String mName;

    /* The Android package of the zero rated app. */
    @SerializedName("android_package")
    private String mAndroidPackage;

    /* The iOS bundle id of the zero rated app. */
    @SerializedName("ios_bundle_id")
    private String mIosBundleId;

    public String getName() {
        return mName;
    }
    public void setName(String mName) {
        this.mName = mName;
    }

    public String getAndroidPackage() {
        return mAndroidPackage;
    }
    public void setAndroidPackage(String mAndroidPackage) {
        this.mAndroidPackage = mAndroidPackage;
    }

    public String getIosBundleId() {
        return mIosBundleId;
    }
    public void setIosBundleId(String mIosBundleId) {
        this.mIosBundleId = mIosBundleId;
    }

    @Override
    public String toString() {
        return "ZeroRatedApp{" +
                "mName='" + mName + '\'' +
                ", mAndroidPackage='" + mAndroidPackage + '\'' +
                ", mIosBundleId='" + mIosBundleId + '\'' +
                '}';
    }
}
