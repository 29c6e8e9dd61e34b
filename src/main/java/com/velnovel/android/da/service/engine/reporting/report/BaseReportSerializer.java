package com.velnovel.android.da.service.engine.reporting.report;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.reporter.EngineContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * An implementation of {@link Report}.
 */
public abstract class BaseReportSerializer implements Report {
    
    /**
     * Null until a report has been serialized, and reset to null whenever the file is deleted or
     * serialization fails.
     */
    protected File tempFile;
    protected StoreFacade store;
    /** Start/end dates define the expected bounds of the data set */
    protected Date startDate, endDate;
    /** Last response time from the server, if any, and the time of this report */
    private Date lastResponseTime;
    private Date lastReportTime;
    private DateFormat dateFormat;
    
    protected EngineContext engine;

    /**
     * Only the engine is kept here; initialize sets the store and the date range later.
     */
    protected BaseReportSerializer(EngineContext engine) {
        this.engine = engine;
    }
    
    /**
     * Subclasses must override this, because the serialization error path calls it when logging.
     */
    @Override
    public ReportType getReportType() {
        throw new RuntimeException("Abstract base class");
    }
    
    @Override
    public final boolean initialize(StoreFacade store, Date startDate, Date endDate) {
        // The store and dates are assigned before loadData because subclasses read them there.
        // With no data, no file is written and false is returned.
        boolean success = false;
        this.store = store;
        this.startDate = startDate;
        this.endDate = endDate;
        // load report data
        if (loadData()) {
            // get the time from the last response, if any
            lastResponseTime = IntervalDates.parseUtcTimestamp(store.getStringValue("last_command_response_time", ""));
            // write it to a zlib file
            success = serializeToTempFile();
        }
        return success;
    }
    
    @Override
    public final InputStream openStream() {
        // Returns null if the file cannot be opened; the caller closes the stream.
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(tempFile));
        } catch (FileNotFoundException fnfe) {
            Logger.error("BaseReportSerializer", Logger.format("Could not find XML report file: [%s]", fnfe.getMessage()));
        }
        return inputStream;
    }
    
    @Override
    public final long getLength() {
        // Returns 0 when no report file exists.
        return (tempFile != null) ? tempFile.length() : 0;
    }
    
    @Override
    public void markSending() {
        throw new RuntimeException("Abstract base class");
    }
    
    @Override
    public boolean onSuccess2(ServerResponse responseMsg) {
        throw new RuntimeException("Abstract base class");
    }
    
    @Override
    public void onFailure2(ServerResponse responseMsg) {
        throw new RuntimeException("Abstract base class");
    }
    
    /**
     * The target name comes from getFileName, so each report type always uses the same backup
     * name.
     */
    @Override
    public final void backup() {
        // copy zlibFile to %EXTERNAL_STORE%/mdm/backup/<filename>
        AppUtil.copyFile2(tempFile, new File(Environment.getExternalStorageDirectory() + "/mdm/backup/" + getFileName()));
    }
    
    /**
     * Deletion here depends on garbage collection timing, so the file may stay in the cache
     * directory for a while.
     */
    @Override
    protected void finalize() throws Throwable {
        deleteTempFile();
    }
    
    /**
     * Returns the end date formatted as a UTC timestamp for the report.
     */
    protected final String formatEndDate() {
        // Uses the same UTC pattern as the header timestamps.
        return getUtcFormat().format(endDate);
    }
    
    /**
     * Returns the file name for the specific report type.
     */
    protected abstract String getFileName();
    /**
     * Load the data which this report will serialize into XML. Returns true if there
     * is data in the report, or false otherwise.
     */
    protected abstract boolean loadData();
    /**
     * Write the body of report data into the Xml serializer stream.
     */
    protected abstract void writeBody(XmlSerializer xmlSerializer) throws IOException;
    
    /**
     * The time is captured on the first call and reused, so utctime, currentupdate and any report
     * time stored later all share one instant.
     */
    protected final String formatNow() {
        DateFormat utcFormat = getUtcFormat();
        if (lastReportTime == null) {
            lastReportTime = new Date();
        }
        return utcFormat.format(lastReportTime);
    }
    
    /**
     * Created lazily and cached per instance. With a single "S", milliseconds are printed
     * unpadded: 5 ms gives ".5" and 123 ms gives ".123".
     */
    private DateFormat getUtcFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return dateFormat;
    }

    /**
     * Returns the MCC or "-1" if <code>network</code> is null.
     */
    protected static String mccOrDefault(final MobileNetwork network) {
        // "-1" marks an unknown network in the report.
        return (network == null) ? "-1" : network.getMcc();
    }
    
    /**
     * Returns the MNC or "-1" if <code>network</code> is null.
     */
    protected static String mncOrDefault(final MobileNetwork network) {
        return (network == null) ? "-1" : network.getMnc();
    }

    /**
     * Returns the hashed IMSI or <code>U/A</code> if the IMSI is empty, "-1",
     * or equal to the hash of the home network's MCC/MNC key.
     */
    protected static String hashedImsiOrDefault(final MobileSubscriber subscriber) {
        // subscriber must be non-null; its hashed IMSI is read first.
        String hashedImsi = subscriber.getHashedIMSI();
        MobileNetwork homeNetwork = subscriber == null ? null : subscriber.getHomeNetwork();
        // The home network's MCC/MNC key is hashed. A hashed IMSI equal to that hash is treated as
        // having no real IMSI.
        String privateKey = AppUtil.buildVersionSortKey(homeNetwork == null ? null : homeNetwork.getMcc(), homeNetwork == null ? null : homeNetwork.getMnc());
        String hashedPrivateKey = AppUtil.sha256Hex(privateKey);
        
        // If the IMSI is missing or invalid, report U/A
        if (TextUtils.isEmpty(hashedImsi) || hashedImsi.equals("-1") || StringUtils.equals(hashedPrivateKey, hashedImsi)) {
            hashedImsi = "U/A";
        }
        return hashedImsi;
    }
    
    /**
     * Writes the header, the subclass body and the closing tags into a zlib-compressed temp file.
     * On any exception the file is deleted and false is returned.
     */
    private boolean serializeToTempFile() {
        Logger.format("--> serializeXmlToTemporaryFile(%d,%d)", startDate == null ? -1L : startDate.getTime(), endDate == null ? -1L : endDate.getTime());
        boolean success = false;
        FileOutputStream fos = null;
        DeflaterOutputStream zos = null;
        try {
            // Create a new serializer
            XmlSerializer xmlSerializer = Xml.newSerializer();
            // Create a temporary zlib file to hold the compressed report
            deleteTempFile();
            // Any previous file was deleted just before, so repeated calls leave only one report
            // file in the cache directory.
            tempFile = File.createTempFile("mdm_report", "zlib", engine.getContext().getCacheDir());
            fos = new FileOutputStream(tempFile);
            zos = new DeflaterOutputStream(fos);
            // The writer's UTF-8 must match the encoding named in the XML declaration below.
            xmlSerializer.setOutput(new OutputStreamWriter(zos,"UTF-8"));
            // Write the xml declaration
            xmlSerializer.startDocument("UTF-8", true);
            // Start getting structure for <mdmserver>
            xmlSerializer.startTag("",ReportTag.MDMSERVER.tagName);
            // Attribute: protocol
            writeAttribute(xmlSerializer, ReportAttribute.PROTOCOL);
            
            // last response time
            final String lastResponseTimeStr = (lastResponseTime == null) ? null : getUtcFormat().format(lastResponseTime);
            // Computed once, so utctime and currentupdate carry the identical value.
            final String now = formatNow();
            // Child Tag: <id>
            xmlSerializer.startTag("",ReportTag.ID.tagName);
            // Attribute: guid
            writeAttribute(xmlSerializer, ReportAttribute.GUID);
            // Attribute: osversion
            writeAttribute(xmlSerializer, ReportAttribute.OSVERSION);
            // Attribute: mdmversion
            writeAttribute(xmlSerializer, ReportAttribute.MDMVERSION);
            // Attribute: brandedversion
            writeAttribute(xmlSerializer, ReportAttribute.BRANDEDVERSION);
            // Attribute: ostypeid
            writeAttribute(xmlSerializer, ReportAttribute.OSTYPEID);
            // Attribute: lastupdate
            if (!TextUtils.isEmpty(lastResponseTimeStr)) {
                // The attribute is omitted entirely when no server response time has been stored.
                writeAttribute(xmlSerializer, ReportAttribute.LASTUPDATE, lastResponseTimeStr);
            }
            // Attribute: utctime
            writeAttribute(xmlSerializer, ReportAttribute.UTCTIME, now);
            // Attribute: currentupdate
            writeAttribute(xmlSerializer, ReportAttribute.CURRENTUPDATE, now);
            // End Child Tag: <id>
            xmlSerializer.endTag("",ReportTag.ID.tagName);
            // Present device info
            startTag(xmlSerializer,ReportTag.TABLE, ReportTable.Device);
            // The device table always holds a single row with id "1".
            startTag(xmlSerializer,ReportTag.D, null);
            // Attribute: id
            writeAttribute(xmlSerializer, ReportAttribute.ID, "1");
            // Attribute: IMEI
            writeAttribute(xmlSerializer, ReportAttribute.IMEI);
            // Attribute: deviceid
            writeAttribute(xmlSerializer, ReportAttribute.DEVICEID);
            // Attribute: hardwareid
            writeAttribute(xmlSerializer, ReportAttribute.HARDWAREID);
            // Attribute: manufacturer
            writeAttribute(xmlSerializer, ReportAttribute.MANUFACTURER);
            // Attribute: model
            writeAttribute(xmlSerializer, ReportAttribute.MODEL);
            // Attribute: screen_size
            writeAttribute(xmlSerializer, ReportAttribute.SCREEN_SIZE);
            // Attribute: mac_addr
            writeAttribute(xmlSerializer, ReportAttribute.MAC_ADDR);
            // Tags close in reverse order of opening: d first, then table.
            endTag(xmlSerializer,ReportTag.D);
            endTag(xmlSerializer,ReportTag.TABLE);
            // Write the body of the document
            writeBody(xmlSerializer);
            // End structure for </mdmserver>
            xmlSerializer.endTag("",ReportTag.MDMSERVER.tagName);
            // All done
            xmlSerializer.endDocument();
            // Close the zlib file stream
            zos.flush();
            // Closing finishes the deflate stream and writes its trailer; without it the file is
            // incomplete. This also closes the underlying file stream.
            zos.close();
            success = true;
        } catch (Exception ex) {
            Logger.error("BaseReportSerializer", Logger.format("Error creating %s report [%s]", getReportType().name(), ex.getMessage()));
            if (zos != null) {
                try { zos.close(); } catch (IOException ignored) { }
            }
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
            }
            deleteTempFile();
            success = false;
        }
        return success;
    }
    
    private void deleteTempFile() {
        if (tempFile != null) {
            // The delete result is not checked; the field is cleared either way.
            tempFile.delete();
            tempFile = null;
        }

    }

    protected static void startTag(XmlSerializer xmlSerializer, ReportTag tag) throws IOException {
        startTag(xmlSerializer, tag, null);
    }
    
    protected static void startTag(XmlSerializer xmlSerializer, ReportTag tag, ReportTable table) throws IOException {
        xmlSerializer.startTag("",tag.tagName);
        if (table != null) {
            // The table name is carried as the "table" attribute of the opened element.
            writeAttribute(xmlSerializer,ReportAttribute.TABLE, table.tableName);
        }
    }

    protected static void endTag(XmlSerializer xmlSerializer, ReportTag tag) throws IOException {
        xmlSerializer.endTag("",tag.tagName);
    }
    
    protected final void writeAttribute(final XmlSerializer xmlSerializer, final ReportAttribute attribute) throws IOException {
        // The value comes from the engine, not from the report's own data.
        writeAttribute(xmlSerializer, attribute, engine.getAttributeValue(attribute));
    }
    
    protected static void writeAttribute(final XmlSerializer xmlSerializer, final ReportAttribute attribute, final int value) throws IOException {
        writeAttribute(xmlSerializer, attribute, String.valueOf(value));
    }
    
    protected static void writeAttribute(final XmlSerializer xmlSerializer, final ReportAttribute attribute, final long value) throws IOException {
        writeAttribute(xmlSerializer, attribute, String.valueOf(value));
    }
    
    protected static void writeAttribute(final XmlSerializer xmlSerializer, final ReportAttribute attribute, final double value) throws IOException {
        writeAttribute(xmlSerializer, attribute, String.valueOf(value));
    }
    
    protected static void writeAttribute(final XmlSerializer xmlSerializer, final ReportAttribute attribute, final Date value) throws IOException {
        // Formatted by IntervalDates, not by getUtcFormat.
        writeAttribute(xmlSerializer, attribute, IntervalDates.formatUtcTimestamp(value));
    }
    
    protected static void writeAttribute(final XmlSerializer xmlSerializer, final ReportAttribute attribute, final String value) throws IOException {
        writeAttribute(xmlSerializer, attribute, value, "");
    }
    
    protected static void writeAttribute(final XmlSerializer xmlSerializer, final ReportAttribute attribute, final String value, final String nullValue) throws IOException {
        // The attribute is always written: a null value becomes nullValue, and a null nullValue
        // becomes "".
        xmlSerializer.attribute("", attribute.attributeName, value == null ? nullValue == null ? "" : nullValue : value);
    }
}
