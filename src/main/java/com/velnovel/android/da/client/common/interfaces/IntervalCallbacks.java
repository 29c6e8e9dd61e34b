/*
 * Checks which IntervalTypeEnum values are supported, gives interval labels by index and applies
 * the chosen interval.
 */
package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;

public interface IntervalCallbacks
{
    boolean isIntervalSupported(IntervalTypeEnum interval);

    int getIntervalCount();

    String getIntervalLabel(int i);
    
    void applySelectedInterval();
}
