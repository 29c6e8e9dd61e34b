/*
 * Holds one row of traffic counters for an interface, uid, set and tag combination, with received
 * and sent byte totals plus a run of extra counters. Entries are built field by field or copied
 * with the copy constructor, and getKey yields the string a TrafficStatsMap uses to decide which
 * entries are duplicates. toString reports the interface type, ids and byte counts but leaves out
 * the interface name and the extra counters.
 */
package com.velnovel.android.da.service.engine.stats;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.monitor.networkContext.InterfaceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Object to track traffic statistics for a tag/uid pair
 */
public final class TrafficStatsEntry {
    public static final String NONE = null;
    public String iface;
    public int tag;
    public int uid;
    public int set;
    public long rxBytes;
    long extraCounterG;
    public long txBytes;

    long extraCounterI;
    long extraCounterJ;

    long extraCounterK;
    long extraCounterL;
    long extraCounterM;
    long extraCounterN;
    long extraCounterO;
    long extraCounterP;
    long extraCounterQ;
    long extraCounterR;
    long extraCounterS;
    long extraCounterT;
    long extraCounterU;

    InterfaceType interfaceType;

    public TrafficStatsEntry() {
        
    }
    
    /**
     * Copies every field of the source so the new entry's counters can be changed independently;
     * the source must have a non-null iface because that value is passed to the String
     * constructor.
     */
    public TrafficStatsEntry(final TrafficStatsEntry trafficStatsEntry) {
        iface = new String(trafficStatsEntry.iface);
        tag = trafficStatsEntry.tag;
        uid = trafficStatsEntry.uid;
        set = trafficStatsEntry.set;
        rxBytes = trafficStatsEntry.rxBytes;
        // Taken from the other entry's extraCounterG
        extraCounterG = trafficStatsEntry.extraCounterG;
        txBytes = trafficStatsEntry.txBytes;

        extraCounterI = trafficStatsEntry.extraCounterI;
        extraCounterJ = trafficStatsEntry.extraCounterJ;

        extraCounterK = trafficStatsEntry.extraCounterK;
        extraCounterL = trafficStatsEntry.extraCounterL;
        extraCounterM = trafficStatsEntry.extraCounterM;
        extraCounterN = trafficStatsEntry.extraCounterN;
        extraCounterO = trafficStatsEntry.extraCounterO;
        extraCounterP = trafficStatsEntry.extraCounterP;
        extraCounterQ = trafficStatsEntry.extraCounterQ;
        extraCounterR = trafficStatsEntry.extraCounterR;
        extraCounterS = trafficStatsEntry.extraCounterS;
        extraCounterT = trafficStatsEntry.extraCounterT;
        extraCounterU = trafficStatsEntry.extraCounterU;

        this.interfaceType = trafficStatsEntry.interfaceType;
    }

    /**
     * Sums received and sent bytes; TrafficStatsMap.add compares entries by this total.
     */
    public final long getTotalBytes() {
        return (rxBytes + txBytes);
    }

    /**
     * Returns a key representing this entry. Metadata for traffic segregated on the iface, uid, set
     * and tag is retained
     */
    public final String getKey() {
        // Builds the map key from iface, uid, set and tag with a trailing bar, e.g. iface wlan0,
        // uid 1000, set 0, tag 0 gives wlan0|1000|0|0|; byte counts are not part of it.
        return StringFormatUtil.format("%s|%d|%d|%d|", iface, uid, set, tag);
    }

    /**
     * Adds to the running received count rather than replacing it; addTxBytes does the same for
     * sent bytes.
     */
    public final void addRxBytes(long rxBytes) {
        this.rxBytes += rxBytes;
    }

    public final void addTxBytes(long txBytes) {
        this.txBytes += txBytes;
    }
    
    @Override
    public final String toString() {
        final List<String> stringList = new ArrayList<String>();
        stringList.add(Logger.format("mInterfaceType [%s]",
                interfaceType == null ? "null" : interfaceType.name()));
        stringList.add(Logger.format("mTag [%d]", tag));
        stringList.add(Logger.format("mUid[%d]", uid));
        stringList.add(Logger.format("mSet [%d]", set));
        stringList.add(Logger.format("mRxBytes [%d]", rxBytes));
        stringList.add(Logger.format("mTxBytes [%d]", txBytes));
        return StringUtils.join(stringList, ",");
    }
}
