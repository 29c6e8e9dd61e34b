package com.velnovel.android.da.service.engine;

import com.velnovel.android.da.common.sdk.enums.EngineConfigurationEnum;
import com.velnovel.android.da.service.engine.states.CollectorType;
import com.velnovel.android.da.service.engine.states.ManagerType;
import com.velnovel.android.da.service.engine.states.MonitorType;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects which monitors, collectors and managers the engine runs for each configuration.
 */
public final class EngineProfile
{
    /**
     * LDA runs location tracking, telephony collection and DataBufferManager, together with
     * SharedPlanManager and AngelFishManager (the plan matcher), which its screens call. Astro has
     * no location monitor, telephony collector or AlarmManager.
     */
    protected EngineProfile(EngineConfigurationEnum engineType)
    {
        // Set up the monitors, collectors and managers
        switch (engineType)
        {
            case EngineConfigTypeLDA:
                monitors.add(MonitorType.LocationMonitor);
                monitors.add(MonitorType.InstalledPackageMonitor);
                monitors.add(MonitorType.ScreenStateMonitor);
                monitors.add(MonitorType.ForegroundAppMonitor);
                monitors.add(MonitorType.NetworkContextMonitor);
                monitors.add(MonitorType.SystemTimeMonitor);

                collectors.add(CollectorType.DataUsageCollector);
                collectors.add(CollectorType.AppScreenTimeCollector);
                collectors.add(CollectorType.AppInstallationEventCollector);
                collectors.add(CollectorType.TelephonyUsageCollector);

                managers.add(ManagerType.DataBufferManager);
                managers.add(ManagerType.SharedPlanManager);
                managers.add(ManagerType.AlarmManager);
                managers.add(ManagerType.NotificationManager);
                // The plan recommender screens and the update check call the plan matcher.
                managers.add(ManagerType.AngelFishManager);
                break;
            case EngineConfigTypeAstro:
                monitors.add(MonitorType.InstalledPackageMonitor);
                monitors.add(MonitorType.ScreenStateMonitor);
                monitors.add(MonitorType.ForegroundAppMonitor);
                monitors.add(MonitorType.NetworkContextMonitor);
                monitors.add(MonitorType.SystemTimeMonitor);

                collectors.add(CollectorType.DataUsageCollector);
                collectors.add(CollectorType.AppScreenTimeCollector);
                collectors.add(CollectorType.AppInstallationEventCollector);

                managers.add(ManagerType.NotificationManager);
                managers.add(ManagerType.AngelFishManager);
                break;
            // Any other configuration gets all six monitors and four collectors, plus
            // SharedPlanManager, AlarmManager, NotificationManager and AngelFishManager, but not
            // DataBufferManager.
            default:
                monitors.add(MonitorType.LocationMonitor);
                monitors.add(MonitorType.InstalledPackageMonitor);
                monitors.add(MonitorType.ScreenStateMonitor);
                monitors.add(MonitorType.ForegroundAppMonitor);
                monitors.add(MonitorType.NetworkContextMonitor);
                monitors.add(MonitorType.SystemTimeMonitor);

                collectors.add(CollectorType.DataUsageCollector);
                collectors.add(CollectorType.AppScreenTimeCollector);
                collectors.add(CollectorType.AppInstallationEventCollector);
                collectors.add(CollectorType.TelephonyUsageCollector);

                managers.add(ManagerType.SharedPlanManager);
                managers.add(ManagerType.AlarmManager);
                managers.add(ManagerType.NotificationManager);
                managers.add(ManagerType.AngelFishManager);
        }

    }

    /**
     * Field initializers run before the constructor body, so these lists already exist when the
     * switch adds to them.
     */
    List<MonitorType> monitors = new ArrayList<MonitorType>();
    List<CollectorType> collectors = new ArrayList<CollectorType>();
    List<ManagerType> managers = new ArrayList<ManagerType>();
}
