package com.velnovel.android.da.service.engine.collector.installation;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.text.format.DateUtils;

import com.velnovel.android.da.common.sdk.entities.AppMarketTypeEnum;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.collector.CachingCollector;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.da.service.engine.core.events.MonitorListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEventTypeEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Reconciles installed packages with stored installation events. It records Install, Upgrade,
 * Reinstall, UninstallPending and Uninstall transitions.
 */
public class InstallationCollector extends CachingCollector
{
    private static volatile InstallationCollector instance;

    private InstalledPackageMonitor installedPackageMonitor;

    private PackageManager packageManager;

    private InstallationCollector()
    {
        // Singleton
    }

    public static InstallationCollector getInstance()
    {
        if (instance == null)
        {
            synchronized (InstallationCollector.class)
            {
                if (instance == null)
                {
                    instance = new InstallationCollector();
                }
            }
        }
        return instance;
    }

    @Override
    public final void onEngineReady(Engine engine)
    {
        super.onEngineReady(engine);
        // The listener is registered before the first scan is queued, so later screen and
        // foreground changes also trigger rescans.
        registerListener(true);
        sendMessage2(1, null);
    }

    @Override
    public final void run2()
    {
        // The worker is stopped before unregistering, so no scan runs meanwhile. registerListener
        // needs getEngine(), which super.run2() sets to null, so this order must stay.
        stopAndWait();
        registerListener(false);
        super.run2();
    }

    @Override
    public final void processMessage2(Message action)
    {
        super.processMessage2(action);
        Logger.format("--> processMessage(%d)", action.what);

        switch (action.what)
        {
            // Messages 1 and 2002 both run the full rescan.
            case 1:
            case 2002:
                StoreFacade storeFacade = getEngine().getEngine();

                // Determine install state of all packages
                long currentTime = System.currentTimeMillis();

                // Every stored version, keyed by package name. A later version with the same name
                // replaces an earlier one. Whatever is left after walking the installed packages
                // is treated as possibly removed.
                Map<String, AppVersion> toBeChecked = new HashMap<String, AppVersion>();
                for (AppVersion version : storeFacade.getAllVersions())
                {
                    toBeChecked.put(version.getApp().getPackageName(), version);
                }

                PlanConfig activePlan = findActivePlan(storeFacade);

                // The PackageManager is fetched once, on the worker thread, and then reused.
                if (packageManager == null)
                {
                    packageManager = getContext().getPackageManager();
                }
                for (PackageInfo pkgInfo : packageManager.getInstalledPackages(PackageManager.GET_META_DATA))
                {
                    String appPkg = pkgInfo.packageName;
                    try
                    {
                        AppVersion homeStateVersion = getInstalledPackageMonitor().findVersion(appPkg);
                        // Installed packages leave the uninstall candidates even when findVersion
                        // returns null. If findVersion throws, the package stays a candidate.
                        toBeChecked.remove(appPkg);
                        if (homeStateVersion != null)
                        {
                            long ti = pkgInfo.firstInstallTime;
                            long tStateChange = pkgInfo.lastUpdateTime;
                            AppInstallationEvent lastEvent = storeFacade.getInstallationEvent(currentTime,
                                    homeStateVersion);

                            AppInstallationEventTypeEnum previousEventType = (lastEvent == null) ? AppInstallationEventTypeEnum.Unknown
                                    : lastEvent.type;
                            AppInstallationEventTypeEnum nextEventType = AppInstallationEventTypeEnum.Unknown;

                            AppVersion previousVersion = (lastEvent == null) ? null : lastEvent.appVersion;

                            String lastVersionString = previousVersion == null ? null : previousVersion
                                    .getVersionString();
                            String currentVersionString = homeStateVersion.getVersionString();
                            long updateTime = tStateChange;
                            boolean checkVersion = false;

                            switch (previousEventType)
                            {
                                case Present:
                                case Install:
                                case Reinstall:
                                case Upgrade:
                                    // An upgrade is detected only when both version strings are
                                    // known and differ. It is then stamped with the scan time, not
                                    // lastUpdateTime.
                                    checkVersion = lastVersionString != null
                                            && currentVersionString != null
                                            && !lastVersionString.equals(currentVersionString);

                                    if (checkVersion)
                                    {
                                        nextEventType = AppInstallationEventTypeEnum.Upgrade;
                                        updateTime = currentTime;
                                    }
                                    else
                                    {
                                        nextEventType = previousEventType;
                                        updateTime = tStateChange;
                                    }
                                    break;
                                case Uninstall:
                                    nextEventType = AppInstallationEventTypeEnum.Reinstall;
                                    updateTime = currentTime;
                                    break;
                                case Unknown:
                                    // With no history, an update after install is recorded as two
                                    // events. For example, installed at 1000 and updated at 5000
                                    // gives Install@1000 under version "-1", then Upgrade@5000.
                                    if (ti < tStateChange)
                                    {
                                        // Record the original install under a placeholder version, then the upgrade
                                        updateTime = ti;
                                        AppVersion installedVersion = new AppVersion();
                                        installedVersion.copyFrom(homeStateVersion);
                                        installedVersion.setVersionString("-1");
                                        storeFacade.saveVersion(installedVersion);
                                        recordEvent(storeFacade, activePlan, installedVersion,
                                                AppInstallationEventTypeEnum.Install, updateTime);
                                        nextEventType = AppInstallationEventTypeEnum.Upgrade;
                                        updateTime = tStateChange;
                                    }
                                    else
                                    {
                                        updateTime = ti;
                                        nextEventType = AppInstallationEventTypeEnum.Install;
                                    }
                                    break;
                                // The package is present again, so the pending uninstall is
                                // deleted. Since next equals previous, nothing new is recorded.
                                case UninstallPending:
                                    updateTime = tStateChange;
                                    nextEventType = previousEventType;
                                    storeFacade.removeInstallationEvent(lastEvent);
                                    break;
                                default:
                                    Logger.error("InstallationCollector",
                                            Logger.format("Unexpected previous event type [%s]",
                                                    previousEventType.name()));
                                    break;
                            }

                            // && binds tighter than ||. An event is recorded on any state change,
                            // or on an Upgrade-to-Upgrade step when a new version string was seen.
                            if (previousEventType != nextEventType || nextEventType == AppInstallationEventTypeEnum.Upgrade
                                    && checkVersion)
                            {
                                recordEvent(storeFacade, activePlan, homeStateVersion, nextEventType, updateTime);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure on one package is logged and the scan goes on with the next
                        // package.
                        Logger.warn("InstallationCollector",
                                Logger.format("Error processing [%s]. Error [%s]", appPkg, e.getMessage()));
                    }
                }

                // Need to check for uninstalls
                for (AppVersion version : toBeChecked.values())
                {
                    // Pseudo-market versions never receive uninstall events.
                    if (version.getMarketType() != AppMarketTypeEnum.Pseudo)
                    {
                        AppInstallationEvent lastEvent = storeFacade.getInstallationEvent(currentTime, version);
                        if (lastEvent != null)
                        {
                            boolean possiblyInstalled = false;
                            AppInstallationEventTypeEnum lastState = lastEvent.type;
                            if (lastState == AppInstallationEventTypeEnum.Install
                                    || lastState == AppInstallationEventTypeEnum.Reinstall
                                    || lastState == AppInstallationEventTypeEnum.Present
                                    || lastState == AppInstallationEventTypeEnum.Upgrade)
                            {
                                possiblyInstalled = true;
                            }

                            // Uninstall happens in two phases. The first absence records
                            // UninstallPending. Only a scan more than an hour after that event
                            // records Uninstall. For example, pending at 10:00 and still absent at
                            // 11:05 gives Uninstall. If the package reappears first, the pending
                            // event is removed above.
                            if (possiblyInstalled)
                            {
                                // Schedule uninstall check
                                recordEvent(storeFacade, activePlan, version,
                                        AppInstallationEventTypeEnum.UninstallPending, currentTime);
                            }
                            else if (lastState == AppInstallationEventTypeEnum.UninstallPending)
                            {
                                long elapsedTime = currentTime - lastEvent.date.getTime();
                                if (elapsedTime > DateUtils.HOUR_IN_MILLIS)
                                {
                                    recordEvent(storeFacade, activePlan, version,
                                            AppInstallationEventTypeEnum.Uninstall, currentTime);
                                }
                            }
                        }
                    }
                }
                break;

            default:
                Logger.warn("InstallationCollector",
                        Logger.format("[%d] was unexpected", action.what));
        }
    }

    private InstalledPackageMonitor getInstalledPackageMonitor()
    {
        if (installedPackageMonitor == null)
        {
            installedPackageMonitor = (InstalledPackageMonitor) getEngine().getListenerRegistry(
                    MonitorType.InstalledPackageMonitor);
        }
        return installedPackageMonitor;
    }

    private void registerListener(boolean registering)
    {
        // Unregistering first keeps a repeated registration from adding the listener twice.
        getInstalledPackageMonitor().unregister( installListener );
        if( registering )
        {
            getInstalledPackageMonitor().register(installListener);
        }
    }

    private static void recordEvent(StoreFacade aStoreFacade, PlanConfig aPlanConfig, AppVersion aVersion,
            AppInstallationEventTypeEnum aEventType, long timestamp)
    {
        AppInstallationEvent event = new AppInstallationEvent();
        event.planConfig = aPlanConfig;
        event.appVersion = aVersion;
        event.type = aEventType;
        event.date = new Date(timestamp);
        aStoreFacade.addInstallationEvent(event);
    }

    /**
     * Returns the first Mobile-mode plan of the current subscriber, or null. In that case events
     * are stored with a null plan.
     */
    private PlanConfig findActivePlan(StoreFacade storeFacade)
    {
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getEngine().getListenerRegistry(
                MonitorType.NetworkContextMonitor);

        PlanConfig activePlan = null;
        for (PlanConfig planConfig : storeFacade.getPlanConfigs(networkContextMonitor.subscriber))
        {
            if (planConfig.getPlanModeType() == PlanModeTypeEnum.Mobile)
            {
                activePlan = planConfig;
                break;
            }
        }
        return activePlan;
    }

    /**
     * Foreground and screen changes each queue a full rescan.
     */
    private MonitorListener installListener = new MonitorListener()
    {
        @Override
        public final void onForegroundChanged()
        {
            sendMessage2(1, null);
        }

        @Override
        public final void onScreenOff()
        {
            sendMessage2(1, null);
        }

        @Override
        public final void onScreenOn()
        {
            sendMessage2(1, null);
        }
    };
}
