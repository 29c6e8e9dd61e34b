package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.List;

/**
 * Host for region and plan-mode choices, with separate switches for tether, SMS, voice, Wi-Fi,
 * data and roaming, and checks for the status icon, setup and availability.
 */
public interface RegionPlanCallbacks {
    List<AvailableRegion> getAvailableRegions();

    boolean isPostNotificationAllowed();

    boolean isPersistentNotificationEnabled();

    boolean isPlanMatcherNotificationEnabled();

    void setWifiAlignedToMobilePlan(boolean aligned);

    void setDataDisabledMessageEnabled(boolean enabled);

    void setReportingEnabled(boolean enabled);

    void setStatusIconEnabled(boolean enabled);

    void setPlanMatcherNotificationEnabled(boolean enabled);

    boolean isStatusIconEnabled();

    void setPersistentNotificationEnabled(boolean enabled);
    
    boolean isPlanModeShownInNotification(PlanModeTypeEnum planModeType);

    boolean selectRegion(AvailableRegion region);

    void setPlanModeShownInNotification(PlanModeTypeEnum planModeType, boolean enabled);
    
    boolean isWifiAlignedToMobilePlan();
    
    AvailableRegion getSelectedRegion();

    boolean isDataDisabledMessageEnabled();
    
    boolean isReportingEnabled();

    boolean isSetupComplete();
}
