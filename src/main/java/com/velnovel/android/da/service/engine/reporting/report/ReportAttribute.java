/*
 * Maps each constant to the exact attribute string used in report XML. BaseReportSerializer writes
 * attributeName on outgoing elements, and ServerResponse reads STATUS, SERVERTIME and
 * CURRENTUPDATE from the server's response element, so changing a string changes the wire format
 * in both directions.
 */
package com.velnovel.android.da.service.engine.reporting.report;

/**
 * Each entry in this enumerated type provides the attribute name
 * used in a report.
 */
public enum ReportAttribute {
    // Attributes
    PROTOCOL("protocol"),
    GUID("guid"),
    MDMVERSION("mdmversion"),
    BRANDEDVERSION("brandedversion"),
    OSTYPEID("ostypeid"),
    LASTUPDATE("lastupdate"),
    UTCTIME("utctime"),
    CURRENTUPDATE("currentupdate"),
    DEVICE("device"),
    ID("id"),
    IMEI("imei"),
    DEVICEID("deviceid"),
    MANUFACTURER("manufacturer"),
    MODEL("model"),
    SCREEN_SIZE("screen_size"),
    MAC_ADDR("mac_addr"),
    CHECKIN("checkin"),
    TABLE("table"),
    DATETIME_T("datetime_t"),
    REASON("reason"),
    SIM_MCC("sim_mcc"),
    SIM_MNC("sim_mnc"),
    HARDWAREID("hardwareid"),
    OSVERSION("osversion"),
    SUB_SHA256("sub_sha256"),
    AVAILABLE_SPACE("available_space"),
    TOTAL_SPACE("total_space"),
    HASHED_PHONE_NUMBER("hashed_phone_number"),
    HASHED_IMSI("hashed_imsi"),
    IDSIM("idsim"),
    CLIENT_PLAN_ID("client_plan_id"),
    PLAN_TYPE_ID("plan_type_id"),
    INFID("infid"),
    PLAN_START_DATE("plan_start_date"),
    PLAN_DURATION("plan_duration"),
    PLAN_LIMIT("plan_limit"),
    IDAPP("idapp"),
    IDPLANCONFIG("idplanconfig"),
    IDAPPVERSION("idappversion"),
    MCC("mcc"),
    MNC("mnc"),
    IS_ROAMING("is_roaming"),
    DATETIME_ST("datetime_st"),
    /**
     * The only mixed-case name; XML attribute names are case-sensitive, so it is emitted exactly
     * as gmtOffset.
     */
    GMTOFFSET("gmtOffset"),
    BYTES_UL("bytes_ul"),
    BYTES_DL("bytes_dl"),
    LATITUDE("latitude"),
    LONGITUDE("longitude"),
    GRANULARITY("granularity"),
    NETTYPEID("nettypeid"),
    APPPACKAGE("apppackage"),
    APPVERSION("appversion"),
    APPLOCALENAME("applocalename"),
    LOCALE("locale"),
    /**
     * The three INSTALL_SOURCE constants emit names without the install_ prefix, for example
     * source_type.
     */
    INSTALL_SOURCE_TYPE("source_type"),
    INSTALL_SOURCE_APPPACKAGE("source_apppackage"),
    INSTALL_SOURCE_APPDISPLAYNAME("source_appdisplayname"),
    ISSTREAMING("isstreaming"),
    /**
     * Read from the server reply, where applyResponse accepts the report only if this value is
     * exactly OK.
     */
    STATUS("status"),
    SERVERTIME("servertime"),
    DURATION("duration"),
    PUBLICWIFI("publicwifi"),
    IDWIFINETWORK("idwifinetwork"),
    SCREENSESSION_DATETIME_ST("screensession_datetime_st"),
    SCREENSESSION_DURATION("screensession_duration"),
    APPEVENTID("appeventid"),
    SSID("ssid"),
    BSSID("bssid"),
    DAYS_RUNNING("days_running"),
    FETCH_COUNT("fetch_count");

    /**
     * Package-private, so the serializer and the response parser read it directly rather than
     * through a getter.
     */
    String attributeName;

    private ReportAttribute(String attributeName) {
        this.attributeName = attributeName;
    }
}
