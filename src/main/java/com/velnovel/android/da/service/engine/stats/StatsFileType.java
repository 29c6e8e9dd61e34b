/*
 * Enumerates the stats-related files; each constant carries a file name string equal to its own
 * constant name, kept in the package-private fileName field.
 */
package com.velnovel.android.da.service.engine.stats;

/**
 * List of all stats related files
 */
public enum StatsFileType {
    stats("stats"),
    iface_stats_fmt("iface_stats_fmt"),
    iface_stat_all("iface_stat_all"),
    wireless("wireless"),
    uid_stat("uid_stat"),
    version("version"),
    statsFromOwnProcessDir("statsFromOwnProcessDir");

    String fileName;

    StatsFileType(String fileName) {
        this.fileName = fileName;
    }
}
