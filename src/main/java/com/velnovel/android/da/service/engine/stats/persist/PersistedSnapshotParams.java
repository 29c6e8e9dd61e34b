/*
 * Holds the JSON fields Gson maps from the stored last_snapshot_params string, which loadSnapshot
 * turns into a UsageSnapshot.
 */
package com.velnovel.android.da.service.engine.stats.persist;

import com.google.gson.annotations.SerializedName;

/**
 * Usage snapshot parameters as persisted in the store
 */
public class PersistedSnapshotParams {

    @SerializedName("mcc")
    public String mcc;

    @SerializedName("mnc")
    public String mnc;

    @SerializedName("hashedimsi")
    public String hashedImsi;

    /**
     * Milliseconds, passed straight to the Date constructor.
     */
    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("timezone")
    public int timezoneOffset;

    @SerializedName("roaming")
    public boolean roaming;
}
