/*
 * Builds the report object for a report type and runs its initialize step, so a caller gets either
 * a report whose compressed file is ready to send or null.
 */
package com.velnovel.android.da.service.engine.reporting.report;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.reporter.EngineContext;

import java.util.Date;

/**
 * Creates new instances of reports.
 */
public final class ReportFactory {
    
    public static Report create(ReportType reportType, EngineContext engine, StoreFacade store, Date startDate, Date endDate) {
        Report report = null;
        switch (reportType) {
        case CheckIn:
            report = new CheckInReport(engine);
            break;
        case DataReport:
            report = new UsageReportSerializer(engine);
            break;
        default:
            Logger.error("ReportFactory", "We shouldn't be here! reportType: " + reportType);
            break;
        }
        // Null also comes back when initialize fails, for example a check-in report with no stored
        // check-ins.
        return report.initialize(store, startDate, endDate) ? report : null;
    }
}
