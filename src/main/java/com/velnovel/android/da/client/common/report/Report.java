/*
 * generate builds a report and returns success; export then writes it out.
 */
package com.velnovel.android.da.client.common.report;

public interface Report
{
    boolean generate();
    void export();
}
