/*
 * Receives a picked time in seconds plus a selectDuration flag.
 */
package com.velnovel.android.da.client.common.interfaces;

public interface IndexedToggleCallbacks
{
    void setPickedTime(int seconds, boolean selectDuration);
}
