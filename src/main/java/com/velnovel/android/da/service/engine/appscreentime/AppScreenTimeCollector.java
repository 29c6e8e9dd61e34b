package com.velnovel.android.da.service.engine.appscreentime;

import android.os.Message;

import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.collector.CachingCollector;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.core.events.MonitorListener;
import com.velnovel.android.da.service.engine.monitor.foreground.ForegroundAppMonitor;
import com.velnovel.android.da.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.states.MonitorType;

import java.util.Date;

/**
 * Stores the time each app spends in the foreground as FaceTime usage: one Usage row per session,
 * stamped with the session start, holding its length in milliseconds as ingress usage.
 */
public class AppScreenTimeCollector extends CachingCollector
{
    private static final int MSG_STORE_SESSIONS = 1;

    private static volatile AppScreenTimeCollector instance;

    private MonitorListener foregroundListener = new MonitorListener()
    {
        @Override
        public void onForegroundChanged()
        {
            sendMessage2(MSG_STORE_SESSIONS, null);
        }
    };

    private AppScreenTimeCollector()
    {
    }

    public static AppScreenTimeCollector getInstance()
    {
        if (instance == null)
        {
            synchronized (AppScreenTimeCollector.class)
            {
                if (instance == null)
                {
                    instance = new AppScreenTimeCollector();
                }
            }
        }
        return instance;
    }

    @Override
    public final void onEngineReady(Engine engine)
    {
        super.onEngineReady(engine);
        dispatchToMonitor(MonitorType.ForegroundAppMonitor, foregroundListener, true);
    }

    @Override
    public final void run2()
    {
        stopAndWait();
        dispatchToMonitor(MonitorType.ForegroundAppMonitor, foregroundListener, false);
        super.run2();
    }

    @Override
    protected final void processMessage2(Message msg)
    {
        super.processMessage2(msg);

        switch (msg.what)
        {
            case MSG_STORE_SESSIONS:
                storeSessions();
                break;
            default:
                break;
        }
    }

    private void storeSessions()
    {
        Engine engine = getEngine();
        ForegroundAppMonitor foregroundMonitor = (ForegroundAppMonitor) engine.getListenerRegistry(MonitorType.ForegroundAppMonitor);
        InstalledPackageMonitor packageMonitor = (InstalledPackageMonitor) engine.getListenerRegistry(MonitorType.InstalledPackageMonitor);
        NetworkContextMonitor networkMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
        StoreFacade store = engine.getEngine();

        for (ForegroundAppMonitor.Session session : foregroundMonitor.takeSessions())
        {
            AppVersion version = packageMonitor.findVersion(session.packageName);
            if (version == null)
            {
                Logger.warn("AppScreenTimeCollector", Logger.format("No app version for [%s]", session.packageName));
                continue;
            }

            Usage usage = new Usage();
            usage.setUsageCategory(UsageCategoryEnum.FaceTime);
            usage.setAppVersion(version);
            usage.setUsageTimestamp(new Date(session.start));
            usage.setIngressUsage(session.end - session.start);
            usage.setEgressUsage(0L);
            usage.setTimeZoneOffset(IntervalDates.getTimeZoneOffsetSeconds());
            boolean roaming = networkMonitor != null && networkMonitor.contextState != null && networkMonitor.isMobileRoaming();
            usage.setPlanConfig(roaming ? engine.createDefaultPlanConfig(PlanModeTypeEnum.Roaming, true)
                    : engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false));
            if (!store.addUsage(usage))
            {
                Logger.warn("AppScreenTimeCollector", Logger.format("Could not store session %s", session.toString()));
            }
        }
    }
}
