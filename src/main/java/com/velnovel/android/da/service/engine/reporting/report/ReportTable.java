package com.velnovel.android.da.service.engine.reporting.report;

/**
 * Each entry in this enumerated type provides the name of the
 * table used in a report.
 */
public enum ReportTable {
    // Table names
    Device("device"),
    Sim("sim"),
    PlanConfig("planconfig"),
    PlanStats("planstats"),
    App("app"),
    AppVersion("appversion"),
    AppStats("appstats"),
    AppFaceTime("appfacetime"),
    AppInstallStats("appinstallstats"),
    CheckIn("checkin"),
    WifiNetwork("wifinetwork"),
    AppDaysRunning("appdaysrunning"),
    DeviceStorage("device_storage");
    
    /**
     * Written verbatim as the table attribute. Names are case-sensitive, and DeviceStorage uses
     * "device_storage" with an underscore.
     */
    String tableName;
    
    private ReportTable(String tableName) {
        this.tableName = tableName;
    }
}
