/*
 * Callbacks for changes in the persistent store: a general change token, changes to a triggered
 * alert, an alert rule or a plan config, and a reset.
 */
package com.velnovel.android.da.service.engine.persistentStore;

import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;

public interface PersistentStoreListener
{
    void onStoreChanged(int changeToken);
    void onTriggeredAlertChanged2(ITriggeredAlert triggeredAlert);
    void onAlertRuleChanged2(IAlertRule alertRule);
    void onPlanConfigChanged2(IPlanConfig planConfig);
    void onReset();
}
