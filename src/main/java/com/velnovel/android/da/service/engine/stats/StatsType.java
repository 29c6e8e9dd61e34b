/*
 * Names the kinds of traffic statistics a stats map can hold.
 */
package com.velnovel.android.da.service.engine.stats;

public enum StatsType {
    InterfaceStatsIpLayerOnly,
    InterfaceStatsAllLayers,
    ApplicationStats,
    NetworkStats,
    DetailedApplicationStats
}
