package com.velnovel.android.da.service.engine.reporting.report;

import com.velnovel.android.da.service.engine.b.store.StoreFacade;

import java.io.InputStream;
import java.util.Date;

/**
 * Common interface for all reports.
 */
public interface Report {
    
    /**
     * Returns the {@link com.velnovel.android.da.service.engine.reporting.report.ReportType ReportType} for this instance.
     */
    ReportType getReportType();
    /**
     * Marks this data in store as currently being sent to the server.
     */
    void markSending();
    /**
     * Initializes the report. Returns true if successful or false otherwise.
     */
    boolean initialize(StoreFacade store, Date startDate, Date endDate);
    /**
     * Returns an open input stream to the data to be posted. The caller is responsible for
     * closing the stream.
     */
    InputStream openStream();
    /**
     * Returns the length of the ZLIB file that will be uploaded.
     */
    long getLength();
    /**
     * Notifies the report that the server responded to the post and took action.
     */
    boolean onSuccess2(ServerResponse responseMsg);
    /**
     * Notifies the report that the server responded to the post but failed to take action.
     */
    void onFailure2(ServerResponse responseMsg);
    /**
     * Creates a backup file for this report.
     */
    void backup();
}
