/*
 * Report kinds ReportFactory builds; each constant maps to one report class.
 */
package com.velnovel.android.da.client.common.report;

public enum ReportType
{
    BuildConfiguration,
    AppsFlyer,
    Leanplum,
    Network
}
