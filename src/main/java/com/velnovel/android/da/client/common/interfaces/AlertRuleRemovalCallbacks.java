package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;

/**
 * Single hook to save one changed alert rule in the host.
 */
public interface AlertRuleRemovalCallbacks
{
    void saveAlertRule(IAlertRule alertRule);
}
