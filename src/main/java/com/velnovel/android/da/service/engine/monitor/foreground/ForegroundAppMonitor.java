package com.velnovel.android.da.service.engine.monitor.foreground;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.core.events.MonitorListener;
import com.velnovel.android.da.service.engine.monitor.BaseMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateObserver;
import com.velnovel.android.da.service.engine.states.MonitorType;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows which app is in the foreground, from the usage events of UsageStatsManager (Android 5.1
 * and later, with usage access granted). Events are read every few seconds while the screen is on;
 * turning the screen off ends the current session.
 * <p/>
 * Listeners are told through onForegroundChanged that completed sessions are waiting; they take
 * them with takeSessions.
 */
public class ForegroundAppMonitor extends BaseMonitor
{
    private static final int MSG_POLL = 1;
    private static final int MSG_SCREEN_ON = 2;
    private static final int MSG_SCREEN_OFF = 3;
    private static final int MSG_APP_OPS_CHANGED = 2007;

    private static final long POLL_INTERVAL = 5000L;

    private static volatile ForegroundAppMonitor instance;

    /**
     * Time an app spent in the foreground.
     */
    public static final class Session
    {
        public final String packageName;
        public final long start;
        public final long end;

        Session(String packageName, long start, long end)
        {
            this.packageName = packageName;
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString()
        {
            return packageName + " [" + start + ", " + end + "]";
        }
    }

    private final List<Session> completedSessions = new ArrayList<Session>();
    private String foregroundPackage;
    private long foregroundSince;
    private long lastEventTime;
    private boolean screenOn = true;

    private ScreenStateObserver screenObserver = new ScreenStateObserver()
    {
        @Override
        public void onScreenOn()
        {
            sendMessage2(MSG_SCREEN_ON, null);
        }

        @Override
        public void onScreenOff()
        {
            sendMessage2(MSG_SCREEN_OFF, null);
        }
    };

    private ForegroundAppMonitor()
    {
    }

    public static ForegroundAppMonitor getInstance()
    {
        if (instance == null)
        {
            synchronized (ForegroundAppMonitor.class)
            {
                if (instance == null)
                {
                    instance = new ForegroundAppMonitor();
                }
            }
        }
        return instance;
    }

    @Override
    public final void onEngineReady(Engine engine)
    {
        super.onEngineReady(engine);
        foregroundPackage = null;
        lastEventTime = System.currentTimeMillis();
        screenOn = true;
        dispatchToMonitor(MonitorType.ScreenStateMonitor, screenObserver, true);
        sendMessage2(MSG_POLL, null);
    }

    @Override
    public final void run2()
    {
        stopAndWait();
        dispatchToMonitor(MonitorType.ScreenStateMonitor, screenObserver, false);
        super.run2();
    }

    @Override
    protected final void processMessage2(Message msg)
    {
        super.processMessage2(msg);

        switch (msg.what)
        {
            case MSG_POLL:
                readEvents(System.currentTimeMillis());
                if (screenOn)
                {
                    getScheduler().removeMessages(MSG_POLL);
                    getScheduler().sendEmptyMessageDelayed(MSG_POLL, POLL_INTERVAL);
                }
                break;
            case MSG_SCREEN_ON:
                screenOn = true;
                lastEventTime = System.currentTimeMillis();
                sendMessage2(MSG_POLL, null);
                break;
            case MSG_SCREEN_OFF:
                long now = System.currentTimeMillis();
                readEvents(now);
                screenOn = false;
                getScheduler().removeMessages(MSG_POLL);
                closeSession(now);
                break;
            case MSG_APP_OPS_CHANGED:
                // Usage access may just have been granted; events are read from now on.
                lastEventTime = System.currentTimeMillis();
                break;
            case 1001:
                processReceiverIntent(pollReceiverIntent());
                break;
            default:
                break;
        }
    }

    /**
     * The package in the foreground, or null if it is not known.
     */
    public final synchronized String getForegroundPackage()
    {
        return foregroundPackage;
    }

    /**
     * Hands over the sessions completed since the last call.
     */
    public final List<Session> takeSessions()
    {
        synchronized (completedSessions)
        {
            List<Session> sessions = new ArrayList<Session>(completedSessions);
            completedSessions.clear();
            return sessions;
        }
    }

    /**
     * Logs the usage stats of every app used between the two times (debug command 16).
     */
    public final void logUsageStats(long startTime, long endTime)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || getEngine() == null)
        {
            Logger.warn("ForegroundAppMonitor", "Usage stats are not available");
            return;
        }
        List<UsageStats> stats = queryUsageStats(startTime, endTime);
        Logger.format("--> logUsageStats(%d, %d) [%d]", startTime, endTime, stats.size());
        for (UsageStats stat : stats)
        {
            Logger.format("Package [%s] foreground [%d ms] last used [%d]", stat.getPackageName(),
                    stat.getTotalTimeInForeground(), stat.getLastTimeUsed());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private List<UsageStats> queryUsageStats(long startTime, long endTime)
    {
        UsageStatsManager manager = (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = manager == null ? null : manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startTime, endTime);
        return stats != null ? stats : new ArrayList<UsageStats>();
    }

    private void readEvents(long now)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || getEngine() == null
                || AppOpsUtil.isUsageAccessDenied(getContext()))
        {
            return;
        }
        readEventsSince(now);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void readEventsSince(long now)
    {
        UsageStatsManager manager = (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null || now <= lastEventTime)
        {
            return;
        }

        UsageEvents events = manager.queryEvents(lastEventTime, now);
        boolean changed = false;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent())
        {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
            {
                if (!event.getPackageName().equals(foregroundPackage))
                {
                    changed |= closeSessionQuietly(event.getTimeStamp());
                    synchronized (this)
                    {
                        foregroundPackage = event.getPackageName();
                    }
                    foregroundSince = event.getTimeStamp();
                }
            }
            else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND)
            {
                if (event.getPackageName().equals(foregroundPackage))
                {
                    changed |= closeSessionQuietly(event.getTimeStamp());
                }
            }
        }
        lastEventTime = now;

        if (changed)
        {
            notifyListeners();
        }
    }

    private void closeSession(long end)
    {
        if (closeSessionQuietly(end))
        {
            notifyListeners();
        }
    }

    private boolean closeSessionQuietly(long end)
    {
        String packageName;
        synchronized (this)
        {
            packageName = foregroundPackage;
            foregroundPackage = null;
        }
        if (packageName == null || end <= foregroundSince)
        {
            return false;
        }
        synchronized (completedSessions)
        {
            completedSessions.add(new Session(packageName, foregroundSince, end));
        }
        return true;
    }

    private void notifyListeners()
    {
        synchronized (listeners)
        {
            for (MonitorListener listener : listeners)
            {
                listener.onForegroundChanged();
            }
        }
    }
}
