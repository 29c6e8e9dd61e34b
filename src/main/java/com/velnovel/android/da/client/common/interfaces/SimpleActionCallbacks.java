/*
 * Single hook with no arguments that asks the host to refresh the summary.
 */
package com.velnovel.android.da.client.common.interfaces;

public interface SimpleActionCallbacks
{
    void refreshSummary();
}
