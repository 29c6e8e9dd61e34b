package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;

/**
 * Single hook to remove one alert rule from the host.
 */
public interface AlertRuleRemovalCallbacks
{
    void removeAlertRule(IAlertRule alertRule);
}
