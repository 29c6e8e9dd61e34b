/*
 * Host for plan configs per PlanModeTypeEnum. It confirms adding or removing a plan, reports
 * whether plans are loaded, the used amount per mode and the shared device count. It also handles
 * the roaming warning, new PIN requests and the plan menu state.
 */
package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

public interface PlanConfigHolder
{
    void confirmAddPlan(PlanConfig newConfig);
    
    IPlanConfig getPlanConfigForMode(PlanModeTypeEnum planModeType);
    
    int getSharedDeviceCount();
    
    void markChangeToSharedPlan();
    
    boolean arePlansLoaded();
    
    void showRoamingWarning();
    
    boolean isRoamingWarningPending();
    
    void confirmRemovePlan(IPlanConfig currentPlan);
    
    void requestNewPin(boolean amGroupOwner);
    
    void setPlanMenuOpen(boolean b);
    
    long getUsedAmount(PlanModeTypeEnum planModeType);
}
