/*
 * Holds a server reply to a posted report and decides whether the report was accepted. The body
 * bytes are decoded as UTF-8 at construction. applyTo parses them into a DOM, then applyResponse
 * checks in turn for an mdmserver root, a response element, a non-empty status, a parsable
 * servertime and a parsable currentupdate. A valid server time is written to the store as
 * last_command_response_time, which BaseReportSerializer reads back as lastupdate for the next
 * report. The result is true only when every check passes and status is OK.
 */
package com.velnovel.android.da.service.engine.reporting.report;

import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class ServerResponse {
    
    /**
     * Used only for logging in the code here; acceptance is decided by the XML status attribute,
     * not by this number.
     */
    int statusCode;
    /**
     * Never null: a null byte array becomes an empty string, which fails to parse and makes
     * applyTo return false.
     */
    String body;

    private DateFormat dateFormat;
    
    /**
     * The checked exception comes from naming the charset as a string; UTF-8 is a standard charset
     * on every Java platform.
     */
    public ServerResponse(int statusCode, byte[] body) throws UnsupportedEncodingException {
        this.statusCode = statusCode;
        if (body != null) {
            this.body = new String(body, "UTF-8");
        } else {
            this.body = "";
        }
    }

    /**
     * Parses, updates <code>store</code> from this response, and returns true for success.
     */
    public final boolean applyTo(StoreFacade store) {
        boolean success = false;
        // parse the response
        Document doc = parseDocument(body);
        if (doc != null) {
            success = applyResponse(store, doc);
        }
        return success;
    }
    
    /**
     * Created lazily and reused; it uses the same UTC pattern yyyy-MM-dd HH:mm:ss.S that
     * BaseReportSerializer writes, so servertime and currentupdate must follow it.
     */
    private DateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return dateFormat;
    }
    
    /**
     * Returns null on any configuration, parse or read error after printing the stack trace, and
     * applyTo treats null as failure.
     */
    private static Document parseDocument(String xmlResponse) {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DTDs and entity expansion in server replies where the parser supports it
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parsing from characters means the text is already decoded, so any encoding named in
            // the XML declaration is not used to decode it.
            CharArrayReader reader = new CharArrayReader(new String(xmlResponse).toCharArray());
            doc = builder.parse(new InputSource(reader));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return doc;
    }
    
    private boolean applyResponse(StoreFacade store, Document doc) {
        boolean result = true;

        Element root = doc.getDocumentElement();
        // The root name must match mdmserver exactly, including case.
        if (!root.getNodeName().contentEquals(ReportTag.MDMSERVER.tagName)) {
            // This is not a valid response
            Logger.error("ServerResponseParser", "Root is invalid: " + root.getNodeName());
            result = false;
        } else {
            // get the response node
            NodeList nodeList = root.getElementsByTagName(ReportTag.RESPONSE.tagName);
            if (nodeList.getLength() == 0) {
                // The element we need is missing
                Logger.error("ServerResponseParser", "Response node is missing from reply");
                result = false;
            } else {
                Element responseElement = (Element) nodeList.item(0);
                if (responseElement == null) {
                    Logger.error("ServerResponseParser", "Response node is null");
                    result = false;
                } else {
                    // First, we need the status
                    String statusCode = responseElement.getAttribute(ReportAttribute.STATUS.attributeName);
                    // DOM getAttribute returns an empty string for an absent attribute, so the
                    // empty check is what catches a missing status.
                    if (statusCode == null || statusCode.isEmpty()) {
                        // Missing status code
                        Logger.error("ServerResponseParser", "Response is missing status code");
                        result = false;
                    } else {
                        // Try to get the server response time
                        String serverTimeStr = responseElement.getAttribute(ReportAttribute.SERVERTIME.attributeName);
                        // An absent servertime likewise arrives as an empty string, which the
                        // parse below rejects with a ParseException.
                        if (serverTimeStr == null) {
                            // Missing serverTime
                            Logger.error("ServerResponseParser", "Response is missing server time");
                            result = false;
                        } else {
                            long serverTimeMillis = 0;
                            try {
                                Date serverTime = getDateFormat().parse(serverTimeStr);
                                serverTimeMillis = serverTime.getTime();
                                // Times at or before the epoch give zero or a negative value and
                                // are refused before anything is stored.
                                if (serverTimeMillis <= 0) {
                                    // need a valid time
                                    Logger.error("ServerResponseParser", "serverTimeMillis is invalid: " + serverTimeMillis);
                                    result = false;
                                } else {
                                    // Update serverTime
                                    store.getContextByKey("last_command_response_time", IntervalDates.formatUtcTimestamp(serverTime));
                                    // Test currentupdate time
                                    final String currentUpdateStr = responseElement.getAttribute(ReportAttribute.CURRENTUPDATE.attributeName);
                                    // The server time has already been stored at this point, so a
                                    // reply with a bad currentupdate or a status other than OK
                                    // still updates last_command_response_time.
                                    try {
                                        // Only whether currentupdate parses matters, since the
                                        // parsed date is discarded; a missing attribute arrives as
                                        // an empty string and fails here.
                                        getDateFormat().parse(currentUpdateStr);
                                    } catch (Exception e) {
                                        Logger.error("ServerResponseParser", "Could not parse currentUpdateStr: " + e.getMessage());
                                        result = false;
                                    }
                                    // Status must equal OK exactly, so ok or any other value
                                    // counts as a rejection.
                                    if (result) {
                                        /** Test if the report succeeded */
                                        result = statusCode.equals("OK");
                                        if (!result) {
                                            Logger.error("ServerResponseParser", "Response status code is: " + statusCode);
                                        }
                                    }
                                }
                            } catch (ParseException e) {
                                Logger.error("ServerResponseParser", "Could not parse serverTimeStr: " + e.getMessage());
                                result = false;
                            }
                        }
                    }
                }
            }
        }

        
        return result;
    }
    
}
