package com.velnovel.android.da.service.engine.stats.persist;

import com.google.gson.annotations.SerializedName;

/**
 * Interface byte counts as persisted in the store
 */
public final class PersistedInterfaceStats {
    /**
     * These JSON names are the stored format, so they must stay iface, rx and tx for previously
     * saved data to load.
     */
    @SerializedName("iface")
    String iface;
    @SerializedName("rx")
    long rx;
    @SerializedName("tx")
    long tx;
}
