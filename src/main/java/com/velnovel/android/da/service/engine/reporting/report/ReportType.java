package com.velnovel.android.da.service.engine.reporting.report;

/**
 * The kinds of report the engine uploads.
 */
public enum ReportType {
    /** Pending check-ins (CheckInReport). */
    CheckIn,
    /** Usage collected over a time range (UsageReportSerializer). */
    DataReport
}
