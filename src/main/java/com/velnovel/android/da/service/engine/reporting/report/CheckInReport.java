/*
 * Serializes every stored check-in into a checkin table inside the common report envelope, and
 * updates each check-in's status from the outcome of sending it. loadData fetches all check-ins
 * once, during initialize. writeBody and updateStatus later walk that same list, so markSending,
 * onSuccess2 and onFailure2 act only on the check-ins captured at initialization. A check-in moves
 * to Sending, then either to Sent with a UTC time or back to Pending when the reply is rejected or
 * the post fails.
 */
package com.velnovel.android.da.service.engine.reporting.report;

import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.persistentStore.entities.CheckInStatusEnum;
import com.velnovel.android.da.service.engine.persistentStore.entities.ReporterCheckIn;
import com.velnovel.android.da.service.engine.reporter.EngineContext;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Reports the device's checkins to the server.
 */
public final class CheckInReport extends BaseReportSerializer {
    
    private List<ReporterCheckIn> checkIns;


    public CheckInReport(EngineContext engine) {
        super(engine);
    }
    
    @Override
    public final ReportType getReportType() {
        return ReportType.CheckIn;
    }

    @Override
    public final String getFileName() {
        return "last_checkin.zlib";
    }
    
    @Override
    protected final boolean loadData() {
        // load checkins
        checkIns = store.getAllCheckIns();
        // An empty list makes initialize return false before any file is written, so ReportFactory
        // yields null and nothing is sent.
        return checkIns.size() > 0;
    }

    @Override
    protected final void writeBody(XmlSerializer xmlSerializer) throws IOException {
        startTag(xmlSerializer,ReportTag.TABLE, ReportTable.CheckIn);
        // Inside each c element, hardware id, manufacturer and model come from the engine's
        // current values through the one-argument writeAttribute. The time, reason, SIM codes,
        // osversion and subscriber hash come from the stored check-in. A check-in without a home
        // network reports -1 for both SIM codes.
        for (ReporterCheckIn checkIn : checkIns) {
            startTag(xmlSerializer,ReportTag.C);
            writeAttribute(xmlSerializer, ReportAttribute.DATETIME_T, IntervalDates.formatUtcTimestamp(checkIn.timestamp));
            // Writes the enum ordinal, so the number depends on the declaration order of
            // CheckInReasonEnum; reordering its constants changes what the server receives.
            writeAttribute(xmlSerializer, ReportAttribute.REASON, checkIn.reason.ordinal());
            writeAttribute(xmlSerializer, ReportAttribute.SIM_MCC, mccOrDefault(checkIn.subscriber.getHomeNetwork()));            
            writeAttribute(xmlSerializer, ReportAttribute.SIM_MNC, mncOrDefault(checkIn.subscriber.getHomeNetwork()));
            // Attribute: hardwareid
            writeAttribute(xmlSerializer, ReportAttribute.HARDWAREID);
            // Attribute: osversion
            writeAttribute(xmlSerializer, ReportAttribute.OSVERSION, checkIn.osVersion);
            // Attribute: sub_sha256
            writeAttribute(xmlSerializer, ReportAttribute.SUB_SHA256, hashedImsiOrDefault(checkIn.subscriber));
            // Attribute: manufacturer
            writeAttribute(xmlSerializer, ReportAttribute.MANUFACTURER);
            // Attribute: model
            writeAttribute(xmlSerializer, ReportAttribute.MODEL);            
            endTag(xmlSerializer,ReportTag.C);            
        }
        endTag(xmlSerializer,ReportTag.TABLE);
    }
    
    @Override
    public final void markSending() {
        updateStatus(CheckInStatusEnum.Sending, null);
    }

    @Override
    public final boolean onSuccess2(ServerResponse responseMsg) {
        Logger.format("--> onSuccess(statusCode [%d], xmlResponse [%s]", responseMsg.statusCode, responseMsg.body);
        boolean success = false;
        // If the response is valid, apply it to the store
        if (responseMsg.applyTo(store)) {
            success = true;
            // The report time stored next is the value formatNow cached while serializing, the
            // same one written as utctime and currentupdate.
            updateStatus(CheckInStatusEnum.Sent, IntervalDates.getUtcCalendar().getTime());
            // record the report sent time
            store.getContextByKey("last_checkin_report_time", formatNow());
        } else {
            updateStatus(CheckInStatusEnum.Pending, null);
        }
        Logger.format("<-- onSuccess(%s)", String.valueOf(success));
        return success;
    }
    
    @Override
    public final void onFailure2(ServerResponse responseMsg) {
        Logger.format("--> onFailure(statusCode [%d], xmlResponse [%s]", responseMsg.statusCode, responseMsg.body);
        updateStatus(CheckInStatusEnum.Pending, null);
    }
    
    /**
     * Applies one status to every check-in loaded at initialize and saves each one; a null
     * statusTime keeps the existing time, so Sending and Pending leave statusTime unchanged.
     */
    private void updateStatus(CheckInStatusEnum status, Date statusTime) {
        for (ReporterCheckIn checkIn : this.checkIns) {
            checkIn.status = status;
            if (statusTime != null) {
                checkIn.statusTime = statusTime;
            }
            store.saveCheckIn(checkIn);
        }
    }

}
