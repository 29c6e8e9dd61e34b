/*
 * Bit flags, each a distinct power of two, which MetricCheckInTracker ORs into one stored mask to
 * record the check-ins it has already sent.
 */
package com.velnovel.android.da.service.engine.reporting.metrics;

public enum CheckInMetric {

    PLAN_24HOUR(1),
    PLAN_3D(2),
    SP_CONFIG_24H(4),
    SP_CONFIG_3D(8),
    RETURNED_7D(16),
    INSTALLED_28D(32),
    SP_CONVERT(64),
    ROAMING_PLAN_24HOUR(128),
    ROAMING_PLAN_3D(256);

    public int flag;
    private CheckInMetric(int flag) {
        this.flag = flag;
    }
}
