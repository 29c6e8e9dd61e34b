package com.velnovel.android.da.service.engine.reporting.report;

/**
 * Each entry in this enumerated type provides the tag name that can
 * be used within a report. The name is listed in lowercase.
 */
public enum ReportTag {
    /**
     * Names are written and matched verbatim; ServerResponse checks the root against MDMSERVER and
     * looks up RESPONSE.
     */
    MDMSERVER("mdmserver"),
    ID("id"),
    TABLE("table"),
    A("a"),
    D("d"),
    C("c"),
    S("s"),
    I("i"),
    W("w"),
    RESPONSE("response");

    String tagName;

    private ReportTag(String tagName) {
        this.tagName = tagName;
    }

}
