/*
 * Round-trips per-interface byte counts through the store as JSON under the key
 * last_interface_stats, and rebuilds a usage snapshot from the JSON under last_snapshot_params.
 * Both loaders read the stored string with getStringValue, then call getContextByKey with an empty
 * string before parsing, so a stored value is consumed by a single load and a second load finds
 * nothing. Parse failures are logged and turn into a null result instead of an exception.
 */
package com.velnovel.android.da.service.engine.stats.persist;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.stats.DataUsageCollector;
import com.velnovel.android.da.service.engine.stats.StatsType;
import com.velnovel.android.da.service.engine.stats.TrafficStatsEntry;
import com.velnovel.android.da.service.engine.stats.TrafficStatsMap;
import com.velnovel.android.da.service.engine.stats.UsageSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Persists interface stats in the store and reads them and usage snapshot params back
 */
public final class StatsPersister {

    private DataUsageCollector collector;
    
    public StatsPersister(DataUsageCollector dataUsageCollector) {
        this.collector = dataUsageCollector;
    }

    /**
     * Serialises only iface, rx and tx of each entry to a JSON array; uid, set, tag and the extra
     * counters are dropped, so load cannot tell entries on the same interface apart.
     */
    public static void save(StoreFacade storeFacade, TrafficStatsMap trafficStatsMap) {
        String data = "";

        final List<PersistedInterfaceStats> persistedInterfaceStatsList = new ArrayList<PersistedInterfaceStats>();
        // With no entries map the data stays empty, which load then parses to null.
        if (trafficStatsMap.entries != null) {
            long startTime = System.currentTimeMillis();
            for (TrafficStatsEntry trafficStatsEntry : trafficStatsMap.entries.values()) {
                final PersistedInterfaceStats persistedInterfaceStats = new PersistedInterfaceStats();
                persistedInterfaceStats.iface = trafficStatsEntry.iface;
                persistedInterfaceStats.rx = trafficStatsEntry.rxBytes;
                persistedInterfaceStats.tx = trafficStatsEntry.txBytes;
                persistedInterfaceStatsList.add(persistedInterfaceStats);
            }
            final Gson gson = new Gson();
            data = gson.toJson(persistedInterfaceStatsList); 
            long gsonTime = System.currentTimeMillis() - startTime;
            String gsonTimeMessage = "Gson took " + gsonTime + " millis";
        }
        // JSON longer than 2048 characters is replaced by an empty string, so a large map is
        // stored as nothing rather than truncated.
        if (data == null || data.length() > 2048) {
            data = "";
        }
        // Hands the key and data to getContextByKey, the same call load makes with an empty string
        // after reading.
        storeFacade.getContextByKey("last_interface_stats", data);
    }
    
    /**
     * Returns null when nothing usable is stored, otherwise a map of interface-level entries
     * rebuilt from the stored JSON.
     */
    public final TrafficStatsMap load(StoreFacade storeFacade) {
        TrafficStatsMap persistedTrafficStatsMap = null;

        // Retrieve the previously persisted interface stats and clear them in the store
        final String storedInterfaceStats = storeFacade.getStringValue("last_interface_stats", "");
        // Runs after the read, so the value already fetched is the one that gets parsed.
        storeFacade.getContextByKey("last_interface_stats", "");
        List<PersistedInterfaceStats> persistedInterfaceStatsList = null;
        try {
            final Gson gson = new Gson();
            // Gson returns null for an empty string, so an empty or cleared key leads to a null
            // map; the anonymous TypeToken carries the List element type past erasure.
            persistedInterfaceStatsList = gson.fromJson(storedInterfaceStats, new TypeToken<List<PersistedInterfaceStats>>(){}.getType());
        }
        catch (JsonSyntaxException jsonSyntaxException) {
            Logger.error("UntrackedUsageHelper", "Caught JsonSyntaxException when reading interface stats from persistent store. " + jsonSyntaxException.getMessage());
        }
        catch (Exception exception) {
            Logger.error("UntrackedUsageHelper", "Caught an exception when reading interface stats from persistent store. " + exception.getMessage());
        }

        // Only proceed if we were able to read the stats
        if (persistedInterfaceStatsList != null) {
            persistedTrafficStatsMap = new TrafficStatsMap(StatsType.InterfaceStatsAllLayers, 0); 
            for (PersistedInterfaceStats persistedInterfaceStats : persistedInterfaceStatsList) {
                final TrafficStatsEntry trafficStatsEntry2 = new TrafficStatsEntry();
                trafficStatsEntry2.iface = persistedInterfaceStats.iface;
                trafficStatsEntry2.rxBytes = persistedInterfaceStats.rx;
                trafficStatsEntry2.txBytes = persistedInterfaceStats.tx;
                // uid, set and tag are fixed at -1, so every key has the form iface|-1|-1|-1|; two
                // stored rows for one interface collide and add keeps the one with the larger rx
                // plus tx, e.g. totals 300 and 700 leave the 700 row.
                trafficStatsEntry2.tag = -1;
                trafficStatsEntry2.uid = -1;
                trafficStatsEntry2.set = -1;
                persistedTrafficStatsMap.add(trafficStatsEntry2);
                final String trafficStatsEntryMessage2 = "Iface: " + trafficStatsEntry2.iface + ". Rx: " + trafficStatsEntry2.rxBytes + ". Tx: " + trafficStatsEntry2.txBytes;
            }
        }
        return persistedTrafficStatsMap;
    }

    /**
     * Static and independent of the interface stats; returns null when the stored params are
     * missing, empty or malformed.
     */
    public static UsageSnapshot loadSnapshot(StoreFacade storeFacade) {
        UsageSnapshot usageSnapshot = null;

        // Retrieve the persisted usage snapshot params and clear them in the store
        String storedUsageSnapshotParams = storeFacade.getStringValue("last_snapshot_params", "");
        storeFacade.getContextByKey("last_snapshot_params", "");
        PersistedSnapshotParams persistedSnapshotParams = null;
        try {
            final Gson gson = new Gson();
            persistedSnapshotParams = gson.fromJson(storedUsageSnapshotParams, PersistedSnapshotParams.class);
        }
        catch (JsonSyntaxException jsonSyntaxException) {
            Logger.error("UntrackedUsageHelper", "Caught JsonSyntaxException when reading usage snapshot params stats from persistent store. " + jsonSyntaxException.getMessage());
        }
        catch (Exception exception) {
            Logger.error("UntrackedUsageHelper", "Caught an exception when reading usage snapshot params from persistent store. " + exception.getMessage());
        }

        if (persistedSnapshotParams != null) {
            usageSnapshot = new UsageSnapshot();
            usageSnapshot.roaming = persistedSnapshotParams.roaming;
            // Network and subscriber are looked up in the store from the persisted mcc, mnc and
            // hashed IMSI; either lookup may yield null, which the snapshot keeps as is.
            final MobileNetwork mobileNetwork = storeFacade.getNetwork(persistedSnapshotParams.mcc, persistedSnapshotParams.mnc);
            usageSnapshot.mobileNetwork = mobileNetwork;
            final MobileSubscriber mobileSubscriber = storeFacade.getSubscriberByImsi(persistedSnapshotParams.hashedImsi);
            usageSnapshot.mobileSubscriber = mobileSubscriber;
            usageSnapshot.timestamp = new Date(persistedSnapshotParams.timestamp);
            usageSnapshot.timezoneOffset = persistedSnapshotParams.timezoneOffset; 
            final String persistedUsageSnapshotMessage = "mIsRoaming: " + usageSnapshot.roaming + 
                    ". mobileNetwork: " + (mobileNetwork == null ? null : mobileNetwork.getId()) +
                    ". mobileSubscriber: " + (mobileSubscriber == null ? null : mobileSubscriber.getId()) +  
                    ". mTimeStamp: " + usageSnapshot.timestamp +  
                    ". mTimeZoneOffset: " + usageSnapshot.timezoneOffset;
        }
        return usageSnapshot;
    }

}
