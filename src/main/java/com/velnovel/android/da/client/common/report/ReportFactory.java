/*
 * Maps a ReportType to its report class, runs generate once, and returns the report only if that
 * succeeded. Callers therefore get null both for a failed generate and for a type without a
 * mapping.
 */
package com.velnovel.android.da.client.common.report;

import android.content.Context;

import com.velnovel.android.da.common.util.Logger;

public final class ReportFactory
{
    public static Report create(ReportType reportType, Context context)
    {
        Report report;
        // A null reportType throws NullPointerException at this enum switch.
        switch (reportType)
        {
            case Network:
                report = new NetworkReport(context);
                break;
            case Leanplum:
                report = new LeanplumReport(context);
                break;
            case AppsFlyer:
                report = new AppsFlyerReport(context);
                break;
            case BuildConfiguration:
                report = new BuildConfigurationReport(context);
                break;
            default:
                Logger.error("ReportFactory", "We shouldn't be here! reportType: " + reportType);
                report = null;
                break;
        }
        // For example, a NetworkReport whose generate returns false is dropped and null is
        // returned.
        return ((report != null) && (!report.generate())) ? null : report;
    }
}
