package com.velnovel.android.da.common.sdk.interfaces;

import java.util.Date;

/**
 * An alert raised by an alert rule, implemented by TriggeredAlert and SharedPlanTriggeredAlert.
 */
public interface ITriggeredAlert {

    int getId();

    IAlertRule getAlertRule();

    void setAlertRule(IAlertRule aAlertRule);

    Date getTriggerTimestamp();

    void setTriggerTimestamp(Date aTriggerTimestamp);

    // Offset of the local time zone from UTC at the trigger time, in seconds
    void setTimestampOffset(int aTimestampOffset);

    boolean getAcknowledged();

    void setAcknowledged(boolean aAcknowledged);

    String getDescription();

    void setDescription(String aDescription);
}
