package com.velnovel.android.da.service.engine.persistentStore.entities;

/**
 * One usage row read from the legacy database, with its ids already translated to this
 * database. toString() gives the INSERT statement for the usage table and getArguments() the
 * values bound to it, in the same order.
 */
public class LegacyUsageItem
{
    /** Ordinal of the UsageCategoryEnum. */
    public int usageCategory;
    /** Epoch milliseconds. */
    public long startTime;
    public int gmtOffset;
    /** Ingress bytes; for FaceTime the call duration in milliseconds. */
    public long downloadedBytes;
    /** Egress bytes. */
    public long uploadedBytes;
    public int netTypeId;
    public Integer planId;
    public Integer packageId;
    public Integer locationId;
    public Integer mobileNetworkId;
    public Integer wifiId;

    public LegacyUsageItem()
    {
    }

    /**
     * Values for the placeholders of toString(); a null id stays NULL.
     */
    public final String[] getArguments()
    {
        return new String[] {
                String.valueOf(startTime),
                String.valueOf(usageCategory),
                String.valueOf(downloadedBytes),
                String.valueOf(uploadedBytes),
                String.valueOf(netTypeId),
                String.valueOf(gmtOffset),
                idOrNull(planId),
                idOrNull(packageId),
                idOrNull(locationId),
                idOrNull(mobileNetworkId),
                idOrNull(wifiId)
        };
    }

    private static String idOrNull(Integer id)
    {
        return (id == null) ? null : String.valueOf(id);
    }

    @Override
    public String toString()
    {
        return "INSERT INTO usage (timestamp, usage_category, ingress_usage, egress_usage, radio_access_technology, time_zone_offset, "
                + "plan_config_id, app_version_id, location_id, mobile_network_id, wifi_network_id, flags) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
    }
}
