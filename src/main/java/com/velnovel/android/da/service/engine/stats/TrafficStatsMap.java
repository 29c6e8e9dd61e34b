/*
 * Collects traffic entries keyed by their getKey string, keeping one entry per iface, uid, set and
 * tag. It offers lookup by key or by interface name, plus a pass that totals bytes per interface.
 */
package com.velnovel.android.da.service.engine.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Keyed map of TrafficStatsEntry objects
 */
public final class TrafficStatsMap {
    
    public Map<String, TrafficStatsEntry> entries;
    StatsType statsType;
    private final long startTime;

    public TrafficStatsMap(StatsType statsType, long startTime) {
        this.statsType = statsType;
        this.startTime = startTime;
        entries = new HashMap<String, TrafficStatsEntry>();
    }

    /**
     * On a key clash the entry with the larger total byte count wins; on a tie the existing entry
     * stays, e.g. existing 500 and new 500 keeps the existing one.
     */
    public final void add(TrafficStatsEntry entry) {
        TrafficStatsEntry existing = entries.get(entry.getKey());
        if (existing != null) {
            if (entry.getTotalBytes() > existing.getTotalBytes()) {
                entries.put(entry.getKey(), entry);
            }
        } else {
            entries.put(entry.getKey(), entry);
        }
    }

    public final TrafficStatsEntry get(final String key) {
        return entries.get(key);
    }

    /**
     * Returns the first entry whose iface matches, null included, in HashMap iteration order, so
     * with several entries on one interface which one comes back is not fixed; returns null if
     * none match.
     */
    public final TrafficStatsEntry findByIface(String iface) {
        TrafficStatsEntry result = null;
        for (TrafficStatsEntry entry : entries.values()) {
            if (entry.iface == null ? iface == null : entry.iface.equals(iface)) {
                result = entry;
                break;
            }
        }
        return result;
    }
    

    
    /**
     * Sums total bytes per interface, grouping a null iface under the empty string.
     */
    public final void logTotals() {
        final Map<String, Long> totals = new HashMap<String, Long>();
        for (TrafficStatsEntry entry : entries.values()) {
            String iface = entry.iface == null ? "" : entry.iface;
            Long total = totals.get(iface);
            if (total == null) {
                total = 0L;
            }
            totals.put(iface, total + entry.getTotalBytes());
        }
        for (Map.Entry<String, Long> total : totals.entrySet()) {
            String logMessage = "  Iface: " + total.getKey() + ".     Total: " + total.getValue();
        }
    }
    
}
