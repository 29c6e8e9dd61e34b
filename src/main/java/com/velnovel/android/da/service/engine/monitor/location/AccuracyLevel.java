package com.velnovel.android.da.service.engine.monitor.location;

/**
 * Accuracy of the fixes a location client delivers: GPS gives HIGH_ACCURACY, the network
 * provider MID_ACCURACY.
 */
public enum AccuracyLevel
{
    LOW_ACCURACY,
    MID_ACCURACY,
    HIGH_ACCURACY
}
