/*
 * Collects data-usage statistics from traffic counters and stores them as Usage rows in the store,
 * one set of rows per hourly snapshot and per context. onEngineReady posts message 10, which
 * builds the StatsFactory and the first baseline, starts the polling timer and registers the
 * monitor listeners. From then on processMessage2 handles the numbered messages. Timer polls (1)
 * extend the current snapshot through buildDeltas. Context, location, SIM, tether, VPN and hour
 * changes go through handleSnapshotChange, which commits against the old baseline before
 * recordSnapshot installs a new one. The baseline in snapshotHolder, the Usage cache usageRecords
 * and the already-counted deltas in lastSnapshot are shared by these paths and are reset together
 * in recordSnapshot.
 */
package com.velnovel.android.da.service.engine.stats;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.velnovel.android.da.common.sdk.SuperApps;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RatEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.service.engine.ServiceEngine;
import com.velnovel.android.da.service.engine.collector.CachingCollector;
import com.velnovel.android.da.service.engine.stats.persist.PersistedSnapshotParams;
import com.velnovel.android.da.service.engine.stats.persist.StatsPersister;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.RetryPolicy;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.debugdata.ZeroRatedCache;
import com.velnovel.android.da.service.engine.core.events.EventListener;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.states.ToggleState;
import com.velnovel.android.da.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.da.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.da.service.engine.monitor.location.LocationStateListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.InterfaceType;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateObserver;
import com.velnovel.android.da.service.engine.monitor.time.SystemTimeListener;
import com.velnovel.android.da.service.engine.timer.TimerManager;
import com.velnovel.android.da.service.engine.timer.TimerTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipOutputStream;

/**
 * Service component that collects data-usage statistics, reconciles them into
 * per-plan deltas, and persists them to the {@code Usage} table.
 */
public class DataUsageCollector extends CachingCollector {

    /** Theoretical maximum throughput used to clamp bogus counter reads (100 MiB/s). */
    private static final long THEORETICAL_MAX_BYTES_PER_SECOND = 104857600L;

    /**
     * Written once by getInstance under the class lock; volatile lets the unlocked first check in
     * getInstance see a fully constructed object.
     */
    private static volatile DataUsageCollector instance;

    /** Holds the current snapshot (stats, location, plan, etc.). */
    private UsageSnapshot snapshotHolder = new UsageSnapshot();

    /** Records of the current snapshot, keyed by stats key plus usage flags. */
    private Map<String, Usage> usageRecords = new HashMap<String, Usage>();

    /** Usage per plan mode accumulated since it was last reported as significant. */
    private long[] planModeDeltas = new long[PlanModeTypeEnum.values().length];

    /** Reads the traffic-stats sources. */
    private StatsFactory statsFactory;

    /** Periodic polling timer (recreated when the screen toggles). */
    private RetryPolicy snapshotTask;
    /** Scheduler the polling timer posts its messages through. */
    private TimerTask scheduler;

    /** Last screen state observed by the monitors. */
    private ToggleState currentScreenState;

    /** Loads and saves the interface stats between runs. */
    private StatsPersister appStatsCollector;

    /** Deltas already recorded for the current snapshot. */
    private TrafficStatsMap lastSnapshot;

    /**
     * Both callbacks post message 2 only when the monitor's state differs from the state the
     * polling timer was last built for. Repeated broadcasts of the same state therefore do not
     * rebuild the timer.
     */
    private ScreenStateObserver screenStateListener = new ScreenStateObserver() {
        @Override
        public final void onScreenOn() {
            if(DataUsageCollector.this.getScreenState() != DataUsageCollector.this.currentScreenState) {
                DataUsageCollector.this.sendMessage2(2, null);
            }
        }

        @Override
        public final void onScreenOff() {
            if(DataUsageCollector.this.getScreenState() != DataUsageCollector.this.currentScreenState) {
                DataUsageCollector.this.sendMessage2(2, null);
            }
        }
    };

    /**
     * Network context changes post message 3, SIM changes post 6 and tether changes post 7.
     * processMessage2 handles all three in one branch: it closes the current snapshot and records
     * a new baseline carrying the new network context.
     */
    private NetworkContextListener networkContextListener = new NetworkContextListener() {
        @Override
        public final void onContextChanged() {
            DataUsageCollector.this.sendMessage2(3, null);
        }

        @Override
        public final void onSimChanged(boolean active) {
            DataUsageCollector.this.sendMessage2(6, null);
        }

        @Override
        public final void onTetherChanged() {
            DataUsageCollector.this.sendMessage2(7, null);
            NetworkContextMonitor monitor = (NetworkContextMonitor) DataUsageCollector.this.getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
            new StringBuilder("USB tether enabled: ").append(monitor.contextState.usbTethered).append(". Iface: ").append(monitor.contextState.usbInterface);
            new StringBuilder("Wifi tether enabled: ").append(monitor.contextState.wifiTethered).append(". Iface: ").append(monitor.contextState.wifiInterface);
        }
    };

    /**
     * Posts message 5, which takes the same snapshot-closing branch as network changes, so traffic
     * before and after the change is stored under separate location values.
     */
    private LocationStateListener locationListener = new LocationStateListener() {
        @Override
        public final void onStateChanged() {
            DataUsageCollector.this.sendMessage2(5, null);
        }
    };

    /**
     * Time changes post message 8; time zone changes post nothing. A new zone is still picked up
     * by the next timer poll, because message 1 compares the snapshot's timezoneOffset with the
     * current one and closes the snapshot when they differ.
     */
    private SystemTimeListener systemTimeListener = new SystemTimeListener() {
        @Override
        public final void onTimeChanged() {
            DataUsageCollector.this.sendMessage2(8, null);
        }

        @Override
        public final void onTimeZoneChanged() {
        }
    };

    /**
     * SystemClock.elapsedRealtime() in milliseconds of the last pass that committed usage in
     * buildDeltas. The value 0 means no such pass yet, and clampToTheoreticalMax then applies no
     * byte limit. Read and written only through the synchronized accessors.
     */
    private long lastPollTime;

    /**
     * Private so that instances come only from getInstance.
     */
    private DataUsageCollector() {
    }

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static DataUsageCollector getInstance() {
        // Double-checked locking: the unlocked test avoids taking the class lock once the instance
        // exists, and the second test inside the lock stops two racing callers from each creating
        // one.
        if(instance == null) {
            synchronized(DataUsageCollector.class) {
                if(instance == null) {
                    instance = new DataUsageCollector();
                }
            }
        }
        return instance;
    }

    @Override
    public final void onEngineReady(Engine engine) {
        super.onEngineReady(engine);
        // Posts message 10, which performs all initialisation in processMessage2; statsFactory,
        // the baseline and the polling timer do not exist until that message is handled.
        sendMessage2(10, null);
    }

    @Override
    public final void run2() {
        stopAndWait();

        // Mirrors the four dispatchToMonitor calls with true made in message 10, passing false for
        // the same listeners before the timer is removed.
        super.dispatchToMonitor(MonitorType.ScreenStateMonitor, screenStateListener, false);
        super.dispatchToMonitor(MonitorType.NetworkContextMonitor, networkContextListener, false);
        super.dispatchToMonitor(MonitorType.LocationMonitor, locationListener, false);
        super.dispatchToMonitor(MonitorType.SystemTimeMonitor, systemTimeListener, false);

        // Removes the polling timer and clears both references; updatePollingSchedule checks
        // snapshotTask for null, so a later screen change does not try to remove an already
        // removed timer.
        TimerManager.removeTimer(snapshotTask);
        snapshotTask = null;
        scheduler = null;

        super.run2();
    }

    @Override
    protected final void processMessage2(Message message) {
        // The base class sees every message first; the switch below handles only this collector's
        // codes.
        super.processMessage2(message);

        Date now;
        TrafficStatsMap dataStats;
        TrafficStatsMap ifaceStats;

        switch(message.what) {
            case 5:
            case 6:
            case 7:
            case 3:
                // Context, location, SIM and tether changes all end the current snapshot: fresh
                // counters are clamped against the baseline, and then handleSnapshotChange commits
                // the remaining deltas and starts a new baseline with the new context.
                ifaceStats = getIfaceStatsAllSnapshot();
                // The query window starts at the day start of the snapshot's timestamp, not of
                // today. For example, a snapshot recorded at 23:00 and polled at 00:10 still reads
                // from the previous day's start, the same window its baseline was taken from.
                dataStats = getDataStatsSnapshot(getSnapshotHolder().timestamp);
                clampToTheoreticalMax(ifaceStats);
                handleSnapshotChange(dataStats, ifaceStats);
                return;
            // Periodic poll posted by the timer scheduler
            case 1:
                // planConfigMissing is true when neither Wi-Fi nor mobile is connected. The
                // network monitor is then sent message 1, and the within-hour branch below skips
                // buildDeltas for this poll.
                boolean planConfigMissing;
                NetworkContextMonitor networkMonitor = (NetworkContextMonitor) getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
                if(resolvePlanConfig(networkMonitor) == null) {
                    networkMonitor.sendMessage2(1, null);
                    planConfigMissing = true;
                } else {
                    planConfigMissing = false;
                }
                ifaceStats = getIfaceStatsAllSnapshot();
                dataStats = getDataStatsSnapshot(getSnapshotHolder().timestamp);
                // A clamp changed the baseline counters, so the snapshot is closed rather than
                // extended.
                boolean wasClamped = clampToTheoreticalMax(ifaceStats);
                ((NetworkContextMonitor) getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor)).populateInterfaceTypes();
                boolean vpnConnectedNow = isVpnConnected();
                // The checks run in this order: a clamp closes the snapshot; a VPN state flip
                // closes it; same hour and same time zone extends it; anything else closes it and
                // also notifies the listeners.
                if(wasClamped) {
                    handleSnapshotChange(dataStats, ifaceStats);
                } else if(vpnConnectedNow != vpnConnected) {
                    handleSnapshotChange(dataStats, ifaceStats);
                    // vpnConnected is updated only after handleSnapshotChange, so the closing
                    // snapshot's deltas are still split using the VPN state it was recorded with;
                    // buildDeltas reads this field.
                    this.vpnConnected = vpnConnectedNow;
                } else if((Math.abs(IntervalDates.getCurrentHourStart().getTime() - getSnapshotHolder().timestamp.getTime()) < 3600000L) && getSnapshotHolder().timezoneOffset == IntervalDates.getTimeZoneOffsetSeconds()) {
                    if(!planConfigMissing) {
                        // Only deltas are written here; the baseline, usageRecords and
                        // lastSnapshot are kept, so the same Usage rows are updated by each poll
                        // of the hour.
                        buildDeltas(dataStats, ifaceStats);
                    }
                } else {
                    handleSnapshotChange(dataStats, ifaceStats);
                    // Runs only when the hour or the time zone rolled over: the closing snapshot
                    // is committed first, then start() is called on every listener in entryCache.
                    notifyUsageUpdated();
                }
                return;
            case 4:
                return;
            // For time changes (8) and message 9 with NetworkStats as the source, the baseline is
            // discarded without committing, because resetSnapshot does not call buildDeltas. The
            // timer is then rebuilt if the screen state moved.
            case 8:
            case 9:
                if(getLastKnownStatsType() == StatsType.NetworkStats) {
                    resetSnapshot();
                }
                updatePollingSchedule();
                return;
            case 2:
                // Screen toggle: rebuilds the polling timer only if the state differs from the one
                // the current timer was built for.
                updatePollingSchedule();
                return;
            case 10:
                // Must come first: every snapshot method below reads counters through
                // statsFactory.
                this.statsFactory = new StatsFactory(getEngine().getContext(), getEngine());
                TimerManager.getInstance();
                setSnapshotHolder(new UsageSnapshot());
                usageRecords = new HashMap<String, Usage>();
                // Seeds the state the screen listener compares against, so the first on or off
                // broadcast in the current state posts nothing.
                currentScreenState = ((ScreenStateMonitor)
                        getEngine().getListenerRegistry(MonitorType.ScreenStateMonitor)).screenState;
                // Seeds the VPN flag so the first poll does not see a VPN change and close the
                // snapshot.
                vpnConnected = isVpnConnected();
                now = new Date();
                getSnapshotHolder().timestamp = now;

                dataStats = getDataStatsSnapshot(now);
                appStatsCollector = new StatsPersister(this);
                // Interface counters saved by the last committed buildDeltas in an earlier run, as
                // written by StatsPersister.save.
                TrafficStatsMap persistedStats = appStatsCollector.load(getEngine().getEngine());
                // Installs a temporary baseline whose interface stats are the persisted ones, so
                // the clamp below compares fresh counters with what was saved. lastPollTime is
                // still 0 here, so the limit is Long.MAX_VALUE and any persisted counter above the
                // fresh one is zeroed.
                recordSnapshot(dataStats, persistedStats, now);
                ifaceStats = getIfaceStatsAllSnapshot();
                clampToTheoreticalMax(ifaceStats);
                // Stores the interface traffic counted between the persisted read and now as
                // untracked usage, before the real baseline replaces the temporary one.
                processUntrackedUsages(ifaceStats, persistedStats);
                // The real baseline uses a new interface read, not the clamped map, so it holds
                // the live counters that later polls subtract from.
                recordSnapshot(dataStats, getIfaceStatsAllSnapshot(), now);
                // The scheduler is built before createStateTimer, which hands it to the periodic
                // timer.
                scheduler = new TimerTask(getScheduler(), 1);
                // The timer's third argument is 15000 ms while the screen is On and 3600000 ms for
                // Off or Unknown; see createStateTimer.
                snapshotTask = createStateTimer(getScreenState());
                TimerManager.startTimerAligned(snapshotTask, true);
                // Listeners are registered last, once the baseline, statsFactory and timer exist.
                super.dispatchToMonitor(MonitorType.ScreenStateMonitor, screenStateListener, true);
                super.dispatchToMonitor(MonitorType.NetworkContextMonitor, networkContextListener, true);
                super.dispatchToMonitor(MonitorType.LocationMonitor, locationListener, true);
                super.dispatchToMonitor(MonitorType.SystemTimeMonitor, systemTimeListener, true);
                return;
            case 2006:
                // A non-zero debug value forces NetworkStats polling; 0 clears the force flag and
                // lets the factory choose the source again through determineStatsType2.
                int forceFlag = getEngine().getEngine().getIntValue("debug_force_network_stats_polling", 0);
                statsFactory.forceNetworkStatsPolling = forceFlag != 0;
                statsFactory.statsFetchType = (forceFlag != 0)
                        ? StatsType.NetworkStats
                        : statsFactory.determineStatsType2();
                return;
            default:
                Logger.error("DataUsageCollector", "We shouldn't be here! Unexpected message: " + message.what);
        }
    }

    // Lists the names of all interfaces found in the interface stats.
    public static List<String> getInterfaceNames(Context context) {
        // Builds its own StatsFactory from the given context and the ServiceEngine instance, so it
        // does not depend on message 10 having run.
        List<String> interfaceNames = new ArrayList<String>();
        StatsFactory statsFactory = new StatsFactory(context, ServiceEngine.getInstance());
        TrafficStatsMap statsMap = statsFactory.fetchStatsOfType(StatsType.InterfaceStatsAllLayers, 0L);
        // Adds one name per map entry, so a name appears more than once if several entries share
        // an interface.
        for(TrafficStatsEntry i : statsMap.entries.values()) {
            interfaceNames.add(i.iface);
        }
        return interfaceNames;
    }

    /**
     * Exports debug stats files to the given directory.
     */
    public final void exportStats(String directory, StatsFileType... statsFileTypes) {
        File sourceFile;
        // Requires message 10 to have run, because every source path comes from statsFactory.
        for(StatsFileType statsFileType : statsFileTypes) {
            switch(statsFileType) {
                case stats:
                    sourceFile = statsFactory.qtaguidStatsFile;
                    break;
                case iface_stats_fmt:
                    sourceFile = statsFactory.ifaceStatFmtFile;
                    break;
                case iface_stat_all:
                    sourceFile = statsFactory.ifaceStatAllFile;
                    break;
                case wireless:
                    sourceFile = statsFactory.wirelessFile;
                    break;
                case uid_stat:
                    sourceFile = statsFactory.uidStatDir;
                    break;
                case version:
                    sourceFile = statsFactory.versionFile;
                    break;
                case statsFromOwnProcessDir:
                    sourceFile = statsFactory.pidStatsFile;
                    break;
                // Enum values without a known source are skipped.
                default:
                    continue;
            }
            // Missing sources are skipped without logging. Plain files are copied as text under
            // the type's fileName; directories are zipped into a file of that name.
            if(sourceFile.exists()) {
                if(sourceFile.isFile()) {
                    String content = AppUtil.readFileToString(sourceFile);
                    AppUtil.writeTempFile2(directory, statsFileType.fileName, content);
                } else if(sourceFile.isDirectory()) {
                    // try-with-resources closes the zip stream; failures are only logged, and the
                    // loop continues with the next type.
                    try(ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(directory + File.separator + statsFileType.fileName))) {
                        AppUtil.addFilesToZip(sourceFile.getAbsolutePath(), outputStream);
                    } catch(FileNotFoundException e) {
                        Logger.error("StatsFactory", "Caught an FileNotFoundException. e: " + e.getMessage());
                    } catch(IOException e) {
                        Logger.error("StatsFactory", "Caught an IOException. e: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Discards the baseline without committing its deltas: any traffic since the last poll is not
     * written.
     */
    private void resetSnapshot() {
        Date timeNow = new Date();
        // The fresh holder has a null statsMap, so the nested getDataStatsSnapshot call merges
        // nothing old. The nesting ends because lastKnownStatsType was updated before
        // getDataStatsSnapshot called here, so the old and new types now match.
        setSnapshotHolder(new UsageSnapshot());
        getSnapshotHolder().timestamp = timeNow;
        TrafficStatsMap ifaceStats = getIfaceStatsAllSnapshot();
        recordSnapshot(getDataStatsSnapshot(timeNow), ifaceStats, timeNow);
    }

    private void updatePollingSchedule() {
        ToggleState newState = getScreenState();
        // No-op unless the screen state changed since the timer was last built; the old timer is
        // removed before its replacement starts.
        if(newState != currentScreenState) {
            if(snapshotTask != null) {
                TimerManager.removeTimer(snapshotTask);
            }
            snapshotTask = createStateTimer(newState);
            TimerManager.startTimerAligned(snapshotTask, true);
            // Recorded only after the new timer is running, so the listeners' comparison stays
            // against the state the live timer uses.
            this.currentScreenState = newState;
        }
    }

    private RetryPolicy createStateTimer(ToggleState toggleState) {
        return TimerManager.createPeriodicTimer(
                scheduler,
                1000L,
                ((toggleState == ToggleState.On) ? 15000L : 3600000L));
    }

    /**
     * Gets the current screen state.
     */
    private ToggleState getScreenState() {
        // Falls back to Unknown when no screen monitor is registered, which createStateTimer
        // treats like Off (hourly polling).
        ToggleState currScreenState = ToggleState.Unknown;
        ScreenStateMonitor monitor = (ScreenStateMonitor)getEngine().getListenerRegistry(MonitorType.ScreenStateMonitor);
        if(monitor != null) {
            currScreenState = monitor.screenState;
        }
        return currScreenState;
    }

    /**
     * Locks the holder object currently referenced. setSnapshotHolder locks the old holder while
     * swapping the reference, so callers serialise on whichever object they find.
     */
    private UsageSnapshot getSnapshotHolder() {
        synchronized(snapshotHolder) {
            return snapshotHolder;
        }
    }

    private void setSnapshotHolder(UsageSnapshot snapshotHolder) {
        synchronized(this.snapshotHolder) {
            this.snapshotHolder = snapshotHolder;
        }
    }

    private TrafficStatsMap getDataStatsSnapshot(Date date) {
        StatsType oldStatsType = getLastKnownStatsType();
        // Reads app-level counters from the day start of the given date.
        TrafficStatsMap dataStats = statsFactory.fetchStats(IntervalDates.getDayStart(date).getTime());
        // The previous baseline's entries are passed to dataStats.add only when neither the
        // previous nor the new source is NetworkStats; reads involving NetworkStats are used as
        // returned.
        if(oldStatsType != StatsType.NetworkStats && dataStats.statsType != StatsType.NetworkStats) {
            TrafficStatsMap snapshotStats = getSnapshotHolder().statsMap;
            if(snapshotStats != null && snapshotStats.entries != null) {
                for(TrafficStatsEntry entry : snapshotStats.entries.values()) {
                    dataStats.add(entry);
                }
            }
        }
        // Update the last known stats type if the snapshot reports another one
        StatsType statsType = dataStats.statsType;
        StatsType knownStatsType = getLastKnownStatsType();
        // On a source change, a check-in reason naming the new source is recorded once, and the
        // field is updated so the next call sees no change.
        if(knownStatsType != statsType) {
            Logger.warn("EVOLUTION_7317", Logger.format("<--> updateLastKnownStatsTypeIfNecessary(lastKnown [%s], snapshot [%s]",
                    knownStatsType == null ? "null" : knownStatsType.name(),
                    statsType == null ? "null" : statsType.name()));
            switch(statsType) {
                case ApplicationStats:
                    getEngine().getScheduler().recordCheckIn(CheckInReasonEnum.PrePhoenixAppStatsAttribution);
                    break;
                case DetailedApplicationStats:
                    getEngine().getScheduler().recordCheckIn(CheckInReasonEnum.PhoenixAppStatsAttribution);
                    break;
                case NetworkStats:
                    getEngine().getScheduler().recordCheckIn(CheckInReasonEnum.NetworkStatsAttribution);
                    break;
                default:
                    break;
            }
            lastKnownStatsType = statsType;
        }
        // Switching into or out of NetworkStats makes the old baseline incomparable with the new
        // reads, so the baseline is reset and the counters are read again.
        if(oldStatsType == StatsType.NetworkStats && dataStats.statsType != StatsType.NetworkStats
                || oldStatsType != StatsType.NetworkStats && dataStats.statsType == StatsType.NetworkStats) {
            resetSnapshot();
            dataStats = statsFactory.fetchStats(IntervalDates.getDayStart(date).getTime());
        }
        new StringBuilder("getDataStatsSnapshot with start time. dataStats: ").append(dataStats);

        // Test builds drop every app-level entry, so only interface, tether and OS-service deltas
        // are built.
        if(AppUtil.isTestBuild(getContext())) {
            dataStats.entries.clear();
        }

        return dataStats;
    }

    private StatsType lastKnownStatsType;

    private StatsType getLastKnownStatsType() {
        // Restores the source type lazily from the last stored check-in reason, using the inverse
        // of the mapping in getDataStatsSnapshot. Any other reason, or none, leaves the field
        // null, so the store is asked again on the next call.
        if(lastKnownStatsType == null) {
            CheckInReasonEnum lastCheckin = getEngine().getEngine().getLastCheckInReason();
            if(lastCheckin != null) {
                switch(lastCheckin) {
                    case NetworkStatsAttribution:
                        lastKnownStatsType = StatsType.NetworkStats;
                        break;
                    case PhoenixAppStatsAttribution:
                        lastKnownStatsType = StatsType.DetailedApplicationStats;
                        break;
                    case PrePhoenixAppStatsAttribution:
                        lastKnownStatsType = StatsType.ApplicationStats;
                        break;
                }
            }
        }
        return lastKnownStatsType;
    }

    /**
     * Interface counters across all layers, read with a start time of 0.
     */
    private TrafficStatsMap getIfaceStatsAllSnapshot() {
        TrafficStatsMap statsMap = statsFactory.fetchStatsOfType(StatsType.InterfaceStatsAllLayers, 0L);
        new StringBuilder("getIfaceStatsAllSnapshot. dataStats: ").append(statsMap);
        return statsMap;
    }

    /**
     * Clamps the stats to a theoretical max to avoid weird values.
     */
    private boolean clampToTheoreticalMax(TrafficStatsMap ifaceStats) {
        // Here dataStat is the baseline entry from the snapshot's secondaryStatsMap and
        // interfaceStat the freshly read entry, so interfaceTotal is the old total and
        // oldInterfaceTotal the new one.
        boolean wasClamped = false;
        TrafficStatsMap lastIfaceStats = getSnapshotHolder().secondaryStatsMap;
        long currentSystemTime = SystemClock.elapsedRealtime();
        long theoreticalMaxTotalBytes = Long.MAX_VALUE;
        // The limit is 100 MiB per elapsed whole second since the last committed poll. For
        // example, 10 s gives 104857600 × 10 = 1048576000 bytes. If no poll was committed yet,
        // there is no limit.
        long lastPollTime = getLastPollTime();
        if(lastPollTime != 0L) {
            long secondsSinceLastSnapshot = Math.max(0L, currentSystemTime - lastPollTime) / 1000L;
            theoreticalMaxTotalBytes = THEORETICAL_MAX_BYTES_PER_SECOND * secondsSinceLastSnapshot;
            new StringBuilder("getTheoreticalMaxTotalBytes. secondsSinceLastSnapshot: ").append(secondsSinceLastSnapshot)
                    .append(". Theoretical maximum data transmission: ").append(theoreticalMaxTotalBytes);
        }

        Map<String, TrafficStatsEntry> dataStatsMap = null;
        Map<String, TrafficStatsEntry> ifaceStatsMap = null;
        if(ifaceStats != null) {
            ifaceStatsMap = ifaceStats.entries;
        }
        if(lastIfaceStats != null) {
            dataStatsMap = lastIfaceStats.entries;
        }

        // Only interfaces the factory classifies as Mobile or Wifi are checked, and only when the
        // baseline has interface stats.
        if(dataStatsMap != null && ifaceStatsMap != null) {
            for(TrafficStatsEntry dataStat : dataStatsMap.values()) {
                InterfaceType ifaceType = statsFactory.getInterfaceType(dataStat.iface);
                if(ifaceType == InterfaceType.Mobile || ifaceType == InterfaceType.Wifi) {
                    TrafficStatsEntry interfaceStat = ifaceStatsMap.get(dataStat.getKey());
                    long interfaceTotal = dataStat.getTotalBytes();
                    long oldInterfaceTotal = interfaceStat == null ? 0L : interfaceStat.getTotalBytes();
                    // Acts only when the baseline total exceeds the fresh total, meaning the
                    // counters went down. Entries in the baseline are changed in place, so the
                    // next delta is taken from the adjusted values.
                    if(interfaceTotal > oldInterfaceTotal) {
                        if(oldInterfaceTotal != 0L) {
                            // If the fresh total is above the limit, the baseline takes the fresh
                            // counters and the interval contributes 0. Otherwise the baseline is
                            // zeroed and the whole fresh counter becomes the delta. For example, a
                            // baseline of 5000 and a fresh 2000 within 10 s gives a baseline of 0
                            // and a delta of 2000.
                            boolean shouldClampStat = oldInterfaceTotal > theoreticalMaxTotalBytes;
                            if(shouldClampStat) {
                                // Take over the current counters
                                dataStat.rxBytes = interfaceStat.rxBytes;
                                dataStat.txBytes = interfaceStat.txBytes;
                                wasClamped = true;
                            } else {
                                // Reset the last known counters
                                dataStat.rxBytes = 0L;
                                dataStat.txBytes = 0L;
                                wasClamped = true;
                            }
                        } else {
                            // The interface is missing or zero in the fresh read: a copy of the
                            // baseline entry is put into the fresh map so its delta comes out as
                            // 0. This branch does not set wasClamped.
                            TrafficStatsEntry clone = new TrafficStatsEntry(dataStat);
                            ifaceStatsMap.put(dataStat.getKey(), clone);
                        }
                    }
                }
            }
        }
        return wasClamped;
    }

    /**
     * Holds the app deltas seen on the VPN interface during the current buildDeltas pass;
     * buildDeltas clears it at the start of each pass.
     */
    private TrafficStatsMap detailedStats;

    /**
     * Lazily-initialized map of the per-app VPN traffic.
     */
    private TrafficStatsMap getDetailedSnapshot() {
        if(detailedStats == null) {
            detailedStats = new TrafficStatsMap(StatsType.DetailedApplicationStats, 0L);
        }
        return detailedStats;
    }

    /**
     * While a VPN is connected, splits the traffic between the VPN app entries and the
     * entries of the uid with the most usage on the underlying interface.
     */
    private void applyTetherScaling(TrafficStatsMap ifaceDeltas, InterfaceType ifaceType) {
        // Runs only while a VPN is connected, and relies on buildDeltas having filled uidTotals
        // and the vpn and app byte fields in the same pass.
        if(vpnConnected) {
            TrafficStatsMap tetherDetailedStats = new TrafficStatsMap(StatsType.DetailedApplicationStats, 0L);
            if(uidTotals.size() != 0) {
                // Sort the UID list and select the UID that has the most data usage.
                int uid = (Integer) ((Map.Entry) AppUtil.sortEntriesByValue(uidTotals).last()).getKey();
                for(TrafficStatsEntry tetherTrafficStatsEntry : ifaceDeltas.entries.values()) {
                    if(tetherTrafficStatsEntry.uid == uid && tetherTrafficStatsEntry.interfaceType == ifaceType) {
                        tetherDetailedStats.add(tetherTrafficStatsEntry);
                        appRxDelta += tetherTrafficStatsEntry.rxBytes;
                        appTxDelta += tetherTrafficStatsEntry.txBytes;
                    }
                }
            }
            TrafficStatsMap vpnSnapshot = getDetailedSnapshot();
            // The VPN apps are credited with at most what the top uid carried. For example, a VPN
            // rx of 1000 with an app rx of 600 scales the VPN entries by 0.6 and the top uid's
            // entries by 0. A VPN rx of 400 with an app rx of 1000 keeps the VPN entries and
            // scales the top uid's by 0.6.
            long rxSnapshotMinAppDelta = Math.min(vpnRxDelta, appRxDelta);
            long txSnapshotMinAppDelta = Math.min(vpnTxDelta, appTxDelta);
            // A zero VPN or app total gives a factor of 0 rather than dividing by zero.
            float rxScaleSnapshot = vpnRxDelta != 0L ? (float) rxSnapshotMinAppDelta / vpnRxDelta : 0.0F;
            float txScaleSnapshot = vpnTxDelta != 0L ? (float) txSnapshotMinAppDelta / vpnTxDelta : 0.0F;
            for(TrafficStatsEntry vpnAppEntry : vpnSnapshot.entries.values()) {
                vpnAppEntry.rxBytes = (long)((float) vpnAppEntry.rxBytes * rxScaleSnapshot);
                vpnAppEntry.txBytes = (long)((float) vpnAppEntry.txBytes * txScaleSnapshot);
            }

            // The top uid keeps only the part the VPN apps did not account for; after scaling, the
            // two groups together come to appRxDelta (and appTxDelta for tx), apart from float
            // rounding.
            long rxTetherMinAppDelta = appRxDelta - rxSnapshotMinAppDelta;
            long txTetherMinAppDelta = appTxDelta - txSnapshotMinAppDelta;
            float rxScaleTether = appRxDelta != 0L ? (float)rxTetherMinAppDelta / appRxDelta : 0.0F;
            float txScaleTether = appTxDelta != 0L ? (float)txTetherMinAppDelta / appTxDelta : 0.0F;
            for(TrafficStatsEntry tetherDeltas : tetherDetailedStats.entries.values()) {
                tetherDeltas.rxBytes = (long)((float) tetherDeltas.rxBytes * rxScaleTether);
                tetherDeltas.txBytes = (long)((float) tetherDeltas.txBytes * txScaleTether);
            }
        }
    }

    /**
     * Scales down the entries of the given interface type when apps plus tethering
     * report more traffic than the interface counters.
     */
    private static TrafficStatsMap scaleToInterfaceDeltas(TrafficStatsMap dataStats,
            long interfaceDeltaRx, long interfaceDeltaTx, long appDeltaRx, long appDeltaTx,
            InterfaceType interfaceType) {
        // interfaceDelta = usage reported by the interface counters.
        // appDelta = usage of the apps plus tethering on that interface.
        double scaleRx = 1.0;
        // The factors stay at 1.0 unless apps plus tethering exceed the interface counters, so
        // entries are only ever scaled down. For example, an interface rx of 800 against an app
        // and tether rx of 1000 gives scaleRx 0.8, turning a 500-byte entry into 400.
        double scaleTx = 1.0;
        if(appDeltaRx > 0L && appDeltaRx > interfaceDeltaRx) {
            scaleRx = (double) interfaceDeltaRx / appDeltaRx;
        }
        if(appDeltaTx > 0L && appDeltaTx > interfaceDeltaTx) {
            scaleTx = (double) interfaceDeltaTx / appDeltaTx;
        }
        new StringBuilder("scale - interfaceDelta [Rx: ").append(interfaceDeltaRx).append(", Tx: ").append(interfaceDeltaTx).append("]");
        new StringBuilder("scale - appPlusTetheringDelta [Rx: ").append(appDeltaRx).append(", Tx: ").append(appDeltaTx).append("]");
        new StringBuilder("scale - scaleRx: ").append(scaleRx).append(", scaleTx: ").append(scaleTx);

        if(scaleRx < 1.0 || scaleTx < 1.0) {
            for(TrafficStatsEntry currentEntry : dataStats.entries.values()) {
                // Entries on other interface types, such as Vpn, are left unscaled.
                if(currentEntry.interfaceType != interfaceType) {
                    continue;
                }
                currentEntry.rxBytes = (long)(currentEntry.rxBytes * scaleRx);
                currentEntry.txBytes = (long)(currentEntry.txBytes * scaleTx);
            }
        }
        return dataStats;
    }

    /**
     * Per-pass byte totals used by applyTetherScaling: app totals for the top uid and totals on
     * the VPN interface. buildDeltas zeroes all four at the start of each pass.
     */
    private long appRxDelta;
    private long appTxDelta;
    private long vpnRxDelta;
    private long vpnTxDelta;
    /**
     * Total bytes per uid on the plan's interface type while a VPN is connected; recreated by each
     * buildDeltas pass.
     */
    private TreeMap<Integer, Long> uidTotals;
    /**
     * VPN state that the current snapshot was recorded with; message 1 compares it with the
     * monitor to decide whether to close the snapshot.
     */
    private boolean vpnConnected;

    /**
     * Returns a delta between two stat entries.
     */
    private static TrafficStatsEntry computeDelta(TrafficStatsEntry currentEntry, TrafficStatsEntry lastEntry) {
        // The delta copies the identity fields (iface, set, tag, uid, type) of the current entry,
        // so it keys the same way as the current entry.
        TrafficStatsEntry deltaStat = new TrafficStatsEntry();

        deltaStat.iface = currentEntry.iface;
        deltaStat.set = currentEntry.set;
        deltaStat.tag = currentEntry.tag;
        deltaStat.uid = currentEntry.uid;
        deltaStat.interfaceType = currentEntry.interfaceType;

        // A counter below its last value gives 0 plus a warning, not a negative delta. For
        // example, a current rx of 1200 against a last rx of 1500 gives 0.
        if(lastEntry != null) {
            long calculatedDeltaRx = currentEntry.rxBytes - lastEntry.rxBytes;
            long calculatedDeltaTx = currentEntry.txBytes - lastEntry.txBytes;
            deltaStat.rxBytes = calculatedDeltaRx > 0L ? calculatedDeltaRx : 0L;
            deltaStat.txBytes = calculatedDeltaTx > 0L ? calculatedDeltaTx : 0L;

            if(calculatedDeltaRx < 0L) {
                Logger.warn("DataUsageCollector", "Calculated delta rx is lower than 0 bytes! Reset it to 0. ");
            }
            if(calculatedDeltaTx < 0L) {
                Logger.warn("DataUsageCollector", "Calculated delta tx is lower than 0 bytes! Reset it to 0. ");
            }
        } else {
            // With no last entry, the whole current counter counts as the delta.
            deltaStat.rxBytes = currentEntry.rxBytes;
            deltaStat.txBytes = currentEntry.txBytes;
        }
        return deltaStat;
    }

    /**
     * Creates delta usage entries from the current snapshot and persists them.
     */
    private void buildDeltas(TrafficStatsMap currentStats, TrafficStatsMap secondaryCurrentStats) {

        StoreFacade storeFacade = getEngine().getEngine();
        UsageSnapshot snapshot = getSnapshotHolder();
        // The baseline recorded by recordSnapshot; every delta in this pass is measured against
        // it, so deltas grow across the polls of one snapshot.
        TrafficStatsMap lastStats = snapshot.statsMap;
        TrafficStatsMap secondaryLastStats = snapshot.secondaryStatsMap;
        long totalAppUsageDeltaRx = 0L;
        long totalAppUsageDeltaTx = 0L;
        long totalTetherDeltaRx = 0L;
        long totalTetherDeltaTx = 0L;
        TrafficStatsMap deltaStats = new TrafficStatsMap(StatsType.DetailedApplicationStats, 0L);
        // Clears the per-pass VPN state read by applyTetherScaling; stale values from an earlier
        // poll would skew the split.
        getDetailedSnapshot().entries.clear();
        appRxDelta = appTxDelta = vpnTxDelta = vpnRxDelta = 0L;
        uidTotals = new TreeMap<Integer, Long>();
        // Without a plan config nothing is computed, deltaStats stays empty, and only the stop
        // notification below runs.
        if(getSnapshotHolder().planConfig != null) {
            // The plan's interface type: Wifi for the Wifi mode and Mobile for every other mode,
            // including Roaming.
            InterfaceType interfaceType = getSnapshotHolder().planConfig.getPlanModeType() == PlanModeTypeEnum.Wifi
                    ? InterfaceType.Wifi : InterfaceType.Mobile;

            // Collect all the app delta usage
            for(TrafficStatsEntry currStat : currentStats.entries.values()) {
                // Entries without an interface name are assigned the plan's interface type.
                // Because the current read is changed, the new baseline keeps that type too.
                if(currStat.iface == null) {
                    currStat.interfaceType = interfaceType;
                }
                // App entries are matched to the baseline by full key; interface entries further
                // down are matched by interface name.
                TrafficStatsEntry lastStat = lastStats != null ? lastStats.get(currStat.getKey()) : null;
                TrafficStatsEntry deltaStat = computeDelta(currStat, lastStat);

                // Only entries with a positive delta in at least one direction are kept and
                // counted.
                if(deltaStat.rxBytes > 0L || deltaStat.txBytes > 0L) {
                    deltaStats.add(deltaStat);
                    totalAppUsageDeltaRx += deltaStat.rxBytes;
                    totalAppUsageDeltaTx = deltaStat.txBytes + totalAppUsageDeltaTx;
                    if(AppUtil.isDebuggable(getContext())) {
                        AppVersion appVersion = getInstalledPackageMonitor().getVersionForUid(deltaStat.uid);
                        new StringBuilder("deltaStat: iface: ").append(deltaStat.iface).append(". interfacetype: ").append(deltaStat.interfaceType)
                                .append(". Rx: ").append(deltaStat.rxBytes).append(". Tx: ").append(deltaStat.txBytes).append("uid: ")
                                .append(deltaStat.uid).append(". App: ")
                                .append(appVersion == null ? null : appVersion.getApp().getDisplayName());
                    } else {
                        new StringBuilder("deltaStat: iface: ").append(deltaStat.iface).append(". interfacetype: ").append(deltaStat.interfaceType)
                                .append(". Rx: ").append(deltaStat.rxBytes).append(". Tx: ").append(deltaStat.txBytes);
                    }

                    // The entry is read back from deltaStats by key and used for the VPN
                    // bookkeeping below.
                    TrafficStatsEntry appStat = deltaStats.get(deltaStat.getKey());
                    if(vpnConnected) {
                        TrafficStatsMap detailedSnapshot = getDetailedSnapshot();
                        // While a VPN is connected, uid totals count only traffic on the plan's
                        // interface type, and VPN-interface entries are collected separately for
                        // applyTetherScaling.
                        if(appStat.interfaceType == interfaceType) {
                            int uid = appStat.uid;
                            Long uidTotal = uidTotals.get(uid);
                            if(uidTotal == null) {
                                uidTotal = 0L;
                            }
                            uidTotals.put(uid, uidTotal + appStat.getTotalBytes());
                        }
                        if(appStat.interfaceType == InterfaceType.Vpn) {
                            detailedSnapshot.add(appStat);
                            vpnRxDelta += appStat.rxBytes;
                            vpnTxDelta += appStat.txBytes;
                        }
                    }
                }
            }
            long interfaceUsageDeltaRx = 0L;
            long interfaceUsageDeltaTx = 0L;
            // Interface and tether deltas need both a current and a baseline interface read;
            // without them the interface totals stay 0, and the OS-services offset below cannot be
            // positive.
            if(secondaryCurrentStats != null && secondaryLastStats != null) {
                // The tether state comes from the baseline snapshot, so tethering active when the
                // snapshot started decides the attribution for the whole snapshot.
                String usbTetheredInterfaceLabel = getSnapshotHolder().usbTetherIface;
                String wifiTetheredInterfaceLabel = getSnapshotHolder().wifiTetherIface;
                boolean isUsbTetheringActive = getSnapshotHolder().usbTethering;
                boolean isWifiTetheringActive = getSnapshotHolder().wifiTethering;
                for(TrafficStatsEntry currStat : secondaryCurrentStats.entries.values()) {
                    // An interface with no baseline entry counts its whole current counter as the
                    // delta.
                    TrafficStatsEntry lastStat = secondaryLastStats.findByIface(currStat.iface);
                    TrafficStatsEntry deltaStat = computeDelta(currStat, lastStat);
                    new StringBuilder("iface: ").append(currStat.iface).append(". interfacetype: ").append(currStat.interfaceType);
                    if(lastStat != null) {
                        new StringBuilder("lastStat: Rx: ").append(lastStat.rxBytes).append(". Tx: ").append(lastStat.txBytes);
                    }
                    new StringBuilder("currStat: Rx: ").append(currStat.rxBytes).append(". Tx: ").append(currStat.txBytes);
                    if(isUsbTetheringActive && currStat.iface.equals(usbTetheredInterfaceLabel)) {
                        deltaStat.uid = SuperApps.SuperAppEnum.USB_TETHERING.getUid();
                    }
                    else if(isWifiTetheringActive && currStat.iface.equals(wifiTetheredInterfaceLabel)) {
                        deltaStat.uid = SuperApps.SuperAppEnum.WIFI_TETHERING.getUid();
                    }
                    // Any delta whose uid is not -1 is treated as tethering: either the tether uid
                    // set just above, or a uid copied from the interface entry. It is then
                    // reassigned to the plan's interface type so it is billed like app traffic.
                    if(deltaStat.uid != -1) {
                        // Tethered traffic is seen from the other side, so swap rx and tx
                        long tempCachedRx = deltaStat.rxBytes;
                        deltaStat.rxBytes = deltaStat.txBytes;
                        deltaStat.txBytes = tempCachedRx;
                        deltaStat.interfaceType = interfaceType;
                        new StringBuilder("hasTethering. Rx: ").append(deltaStat.rxBytes).append(". Tx: ").append(deltaStat.txBytes);

                        // Tether deltas join the app deltas and raise the tether totals used for
                        // scaling and the OS-services offset.
                        if(deltaStat.rxBytes > 0L || deltaStat.txBytes > 0L) {
                            deltaStats.add(deltaStat);
                            totalTetherDeltaRx += deltaStat.rxBytes;
                            totalTetherDeltaTx += deltaStat.txBytes;
                        }
                    } else if(deltaStat.interfaceType == interfaceType
                            && (deltaStat.rxBytes > 0L || deltaStat.txBytes > 0L)) {
                        // Only non-tether interfaces of the plan's type feed the interface totals
                        // that the app and tether traffic is compared against.
                        interfaceUsageDeltaRx += deltaStat.rxBytes;
                        interfaceUsageDeltaTx += deltaStat.txBytes;
                    }
                }

            }
            new StringBuilder("totalAppUsageDeltaRx: ").append(totalAppUsageDeltaRx).append(". totalAppUsageDeltaTx:").append(totalAppUsageDeltaTx);
            new StringBuilder("totalTetherDeltaRx: ").append(totalTetherDeltaRx).append(". totalTetherDeltaTx:").append(totalTetherDeltaTx);
            new StringBuilder("totalDeltaRx: ").append(interfaceUsageDeltaRx).append(". totalDeltaTx:").append(interfaceUsageDeltaTx);
            // The VPN split runs before the interface scaling, so scaleToInterfaceDeltas sees the
            // split values.
            applyTetherScaling(deltaStats, interfaceType);
            // Attribute interface traffic not covered by apps or tethering to the OS services
            if(getLastKnownStatsType() != StatsType.NetworkStats) {
                // Do this only when we are not using NetworkStats.
                deltaStats = scaleToInterfaceDeltas(deltaStats, interfaceUsageDeltaRx, interfaceUsageDeltaTx, totalAppUsageDeltaRx + totalTetherDeltaRx, totalAppUsageDeltaTx + totalTetherDeltaTx, interfaceType);
                // The offsets use the unscaled app and tether totals. For example, an interface rx
                // of 1500 against apps 1000 and tether 200 gives an rx offset of 300 for OS
                // services. An interface rx of 800 gives a negative offset and no rx bytes.
                long rxOffset = interfaceUsageDeltaRx - (totalAppUsageDeltaRx + totalTetherDeltaRx);
                long txOffset = interfaceUsageDeltaTx - (totalAppUsageDeltaTx + totalTetherDeltaTx);
                new StringBuilder("rxOffset: ").append(rxOffset).append(". txOffset:").append(txOffset);
                if(rxOffset > 0L || txOffset > 0L) {
                    TrafficStatsEntry deltaStat = new TrafficStatsEntry();
                    deltaStat.interfaceType = interfaceType;
                    deltaStat.uid = SuperApps.SuperAppEnum.OS_SERVICES.getUid();
                    // Each direction is clamped to 0 separately, so an entry can carry rx only or
                    // tx only.
                    deltaStat.txBytes = txOffset <= 0L ? 0L : txOffset;
                    deltaStat.rxBytes = rxOffset > 0L ? rxOffset : 0L;
                    if(deltaStat.rxBytes > 0L || deltaStat.txBytes > 0L) {
                        deltaStats.add(deltaStat);
                    }
                }
            }
        }
        // Start processing deltaStats
        // Commit to database.
        if(deltaStats.entries.size() == 0) {
            // Counters at or below the baseline (a reset or a failed read): lastSnapshot keeps
            // what this snapshot's rows already hold, so the next pass doesn't add it again.
            notifyDeltasUpdated();
        } else {
            if(snapshot.planConfig == null) {
                // Ignore this delta stat and wait for this to resolve itself when the mobile connection is established.
                Logger.warn("DataUsageCollector", "null PlanConfig hack.. Ignored at least " + deltaStats.entries.get(0).rxBytes + deltaStats.entries.get(0).txBytes + " bytes.");
                notifyDeltasUpdated();
                lastSnapshot = deltaStats;
            } else {
                // planModeDeltas is indexed by the snapshot's plan mode, even when an entry's own
                // plan config below differs.
                PlanModeTypeEnum currentPlanMode = snapshot.planConfig.getPlanModeType();
                snapshot.planConfig.getPlanModeType();
                PlanModeTypeEnum pmte = PlanModeTypeEnum.Wifi;
                // One timestamp per pass for the zero-rated time-slot check, so all entries are
                // judged against the same instant.
                Date currentDate = new Date();
                // The zero-rated caches are cleared once per pass, before any zero-rated lookup.
                ZeroRatedCache.clearCaches();
                // The usage-access flags are read once per pass and apply to every entry.
                boolean isUsageAccessBlocked = AppOpsUtil.isUsageAccessBlocked(getEngine().getContext());
                boolean isUsageAccessSettingsMissing = AppOpsUtil.isUsageAccessSettingsMissing(getEngine().getContext().getPackageManager());
                for(TrafficStatsEntry entry : deltaStats.entries.values()) {
                    // Only Wifi, Mobile and Vpn entries are stored; entries of any other type are
                    // dropped.
                    if(entry.interfaceType != InterfaceType.Wifi && entry.interfaceType != InterfaceType.Mobile && entry.interfaceType != InterfaceType.Vpn) {
                        new StringBuilder("Unused InterfaceType: ").append(entry.interfaceType);
                    } else {
                        Integer uid = entry.uid;
                        InstalledPackageMonitor installedPackageMonitor = getInstalledPackageMonitor();
                        AppVersion appVersion = installedPackageMonitor.getVersionForUid(uid.intValue());
                        // Uids with no installed package fall back to the USB, Wi-Fi or
                        // any-tethering app, and otherwise to the OS-services app.
                        if(appVersion == null) {
                            new StringBuilder("appVersion = null. iFace: ").append(entry.iface).append(". uid: ").append(entry.uid);
                            if(SuperApps.getIsAppUsbTethering(entry.uid)) {
                                appVersion = installedPackageMonitor.getVersionForUid(SuperApps.SuperAppEnum.USB_TETHERING.getUid());
                            }else if(SuperApps.getIsAppWifiTethering(entry.uid)) {
                                appVersion = installedPackageMonitor.getVersionForUid(SuperApps.SuperAppEnum.WIFI_TETHERING.getUid());
                            } else if(SuperApps.getIsAppAnyTethering(entry.uid)) {
                                appVersion = installedPackageMonitor.getVersionForUid(SuperApps.SuperAppEnum.ANY_TETHERING.getUid());
                            } else {
                                appVersion = installedPackageMonitor.getVersionForUid(SuperApps.SuperAppEnum.OS_SERVICES.getUid());
                            }
                        }
                        // An entry whose app version still cannot be found is dropped without
                        // storing anything.
                        if(appVersion == null) {
                            String.format("No app version record found for uid %d", new Object[] {Integer.valueOf(uid.intValue())});
                        } else {
                            InterfaceType interfaceType = entry.interfaceType;
                            NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
                            PlanConfig planConfig;
                            // Mobile uses the Roaming mode when roaming, and Wifi keeps the Wifi
                            // mode with the roaming flag. Vpn takes the plan of whatever is
                            // connected now, through resolvePlanConfig, not the snapshot's. Any
                            // null falls back to the snapshot's plan.
                            switch(interfaceType) {
                                case Mobile:
                                    if(networkContextMonitor.isRoaming()) {
                                        planConfig = getEngine().createDefaultPlanConfig(PlanModeTypeEnum.Roaming, true);
                                    } else {
                                        planConfig = getEngine().createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false);
                                    }
                                    break;
                                case Wifi:
                                    if(networkContextMonitor.isRoaming()) {
                                        planConfig = getEngine().createDefaultPlanConfig(PlanModeTypeEnum.Wifi, true);
                                    } else {
                                        planConfig = getEngine().createDefaultPlanConfig(PlanModeTypeEnum.Wifi, false);
                                    }
                                    break;
                                case Vpn:
                                    planConfig = resolvePlanConfig(networkContextMonitor);
                                    break;
                                default:
                                    planConfig = null;
                            }
                            if(planConfig == null) {
                                planConfig = snapshot.planConfig;
                            }
                            boolean isZeroRatedApp = ZeroRatedCache.isZeroRatedApp(storeFacade, planConfig, appVersion.getApp());
                            boolean isZeroRatedTimeSlot = ZeroRatedCache.isInZeroRatedTimeSlot(storeFacade, planConfig, currentDate);
                            // The entry's set value and the zero-rated and usage-access results
                            // are packed into bits; see buildUsageFlags.
                            byte flags = buildUsageFlags(entry.set, isZeroRatedApp, isZeroRatedTimeSlot, isUsageAccessBlocked, isUsageAccessSettingsMissing);
                            // The row key adds the flags to the stats key, so the same app with
                            // different flags gets separate Usage rows.
                            String uniqueLabel = StringFormatUtil.format("%s|%d", entry.getKey(), Byte.valueOf(flags));
                            if(lastSnapshot == null) {
                                lastSnapshot = new TrafficStatsMap(StatsType.DetailedApplicationStats, 0L);
                            }
                            // lastSnapshot holds the deltas already written for this snapshot, so
                            // only the increase is added. For example, a baseline rx of 1000
                            // polled at 1500 adds 500; a later poll at 1800 gives a delta of 800,
                            // minus 500, which adds 300.
                            TrafficStatsEntry statEntry = lastSnapshot.entries.get(entry.getKey());
                            long dataRx;
                            long dataTx;
                            if(statEntry != null) {
                                dataRx = entry.rxBytes - statEntry.rxBytes;
                                dataTx = entry.txBytes - statEntry.txBytes;
                                dataRx = Math.max(dataRx, 0L);
                                dataTx = Math.max(dataTx, 0L);
                            } else {
                                // The first write for a key in this snapshot adds the whole delta.
                                dataRx = entry.rxBytes;
                                dataTx = entry.txBytes;
                            }

                            // Keys whose counters did not grow since the last write leave their
                            // Usage row untouched.
                            if(dataRx + dataTx != 0L) {
                                // Reuses the Usage object already created for this key and flags
                                // in the current snapshot; recordSnapshot clears the cache, so
                                // each new snapshot starts new rows.
                                Usage usage = usageRecords.get(uniqueLabel);
                                new StringBuilder("uid: ").append(uid).append(". key: ").append(entry.getKey());
                                if(usage == null) {
                                    usage = new Usage();
                                }
                                // The increments are added to the Usage object's existing totals
                                // rather than replacing them.
                                usage.addIngressUsage(dataRx);
                                usage.addEgressUsage(dataTx);
                                // Adds the value of getTotalDeltaUsage() to the counter for the
                                // snapshot's plan mode; the check after the loop reads that
                                // counter.
                                planModeDeltas[currentPlanMode.ordinal()] += usage.getTotalDeltaUsage();
                                usage.setMobileNetwork(snapshot.mobileNetwork);
                                usage.setRadioAccessTechnology(snapshot.ratType);
                                usage.setWifiNetwork(snapshot.wifiNetwork);
                                usage.setLocation(snapshot.location);
                                usage.setUsageCategory(UsageCategoryEnum.Data);
                                // The row carries the snapshot's hour-start timestamp, so all
                                // polls within the hour accumulate in one row.
                                usage.setUsageTimestamp(snapshot.timestamp);
                                usage.setPlanConfig(planConfig);
                                usage.setTimeZoneOffset(snapshot.timezoneOffset);
                                usage.setScreenSession(snapshot.screenSession);
                                usage.setAppVersion(appVersion);
                                usage.setFlags(flags);
                                if(installedPackageMonitor.getVersionForUid(uid.intValue()) == null) {
                                    new StringBuilder("appVersion is null. uid = ").append(uid);
                                }
                                // An id of 0 is taken as not yet stored, so the row is inserted
                                // and cached. Later polls find it in usageRecords and update it
                                // instead.
                                if(usage.getId() == 0) {
                                    storeFacade.addUsage(usage);
                                    usageRecords.put(uniqueLabel, usage);
                                    new StringBuilder("Create a new record. TimeStamp: ").append(usage.getUsageTimestamp());
                                } else {
                                    storeFacade.updateUsage(usage);
                                    new StringBuilder("Found an existing record. TimeStamp: ").append(usage.getUsageTimestamp());
                                }
                            }
                        }
                    }
                }
                boolean isSignificant;
                // More than 1 MiB (1048576 bytes) accumulated for the snapshot's plan mode counts
                // as significant and resets the counter. For example, 900 KiB carries over to
                // later passes until the total crosses the limit.
                if(planModeDeltas[currentPlanMode.ordinal()] > 1048576L) {
                    planModeDeltas[currentPlanMode.ordinal()] = 0L;
                    isSignificant = true;
                } else {
                    isSignificant = false;
                }
                new StringBuilder("checkIfUsageDeltaSignificant. planModeType: ").append(currentPlanMode.name())
                        .append(", delta: ").append(planModeDeltas[currentPlanMode.ordinal()]).append(". isSignificant:").append(isSignificant);
                if(isSignificant) {
                    notifyPlanModeSignificant(currentPlanMode);
                }
                long currentSystemTime = SystemClock.elapsedRealtime();
                // Set only on this commit path, so the clamp limit measures the time since the
                // last pass that stored usage.
                markPollTime();
                // Calls stop() on every listener in entryCache, as the empty-delta path does.
                notifyDeltasUpdated();
                // Saves the current interface counters; message 10 of a later run loads them to
                // compute untracked usage.
                StatsPersister.save(storeFacade, secondaryCurrentStats);
                // These context values are what processUntrackedUsages later reads back through
                // StatsPersister.loadSnapshot for rows of untracked traffic.
                PersistedSnapshotParams params = new PersistedSnapshotParams();
                params.roaming = snapshot.roaming;
                MobileNetwork mobileNetwork = snapshot.mobileNetwork;
                params.mcc = mobileNetwork == null ? null : mobileNetwork.getMcc();
                params.mnc = mobileNetwork == null ? null : mobileNetwork.getMnc();
                MobileSubscriber ms = snapshot.mobileSubscriber;
                params.hashedImsi = ms == null ? null : ms.getHashedIMSI();
                params.timestamp = snapshot.timestamp.getTime();
                params.timezoneOffset = snapshot.timezoneOffset;
                currentSystemTime = System.currentTimeMillis();
                String paramString = new Gson().toJson(params);
                new StringBuilder("Gson took ").append(System.currentTimeMillis() - currentSystemTime).append(" millis");
                // A null result or JSON longer than 2048 characters is replaced by an empty string
                // before being passed with the key last_snapshot_params.
                storeFacade.getContextByKey("last_snapshot_params",
                        (paramString == null || paramString.length() > 2048) ? "" : paramString);
                // The cumulative deltas of this pass, after scaling, become the amount the next
                // poll of the same snapshot subtracts per key.
                lastSnapshot = deltaStats;
            }
        }
    }

    /**
     * Updates the LastPollTime field with the current time.
     */
    private synchronized void markPollTime() {
        // Uses the elapsed-realtime clock, matching the clock that clampToTheoreticalMax compares
        // against.
        lastPollTime = SystemClock.elapsedRealtime();
    }

    private synchronized long getLastPollTime() {
        return lastPollTime;
    }

    /**
     * The old baseline must be committed before the new one is recorded; in the reverse order, the
     * traffic since the last poll would be measured against the new counters and lost.
     */
    private void handleSnapshotChange(TrafficStatsMap snapshotStats, TrafficStatsMap secondarySnapshotStats) {
        Date timeNow = new Date();
        buildDeltas(snapshotStats, secondarySnapshotStats);
        recordSnapshot(snapshotStats, secondarySnapshotStats, timeNow);
    }

    private void recordSnapshot(TrafficStatsMap snapshotStats, TrafficStatsMap secondarySnapshotStats, Date date) {
        NetworkContextMonitor network = (NetworkContextMonitor) getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        String usbTetheredInterfaceLabel = network.contextState.usbInterface;
        String wifiTetheredInterfaceLabel = network.contextState.wifiInterface;
        // Tethering counts as active only with the monitor's flag set and a non-empty interface
        // name, so buildDeltas never matches tether traffic against a null or empty label.
        boolean isUsbTetheringActive = network.contextState.usbTethered
                && usbTetheredInterfaceLabel != null
                && !usbTetheredInterfaceLabel.isEmpty();
        boolean isWifiTetheringActive = network.contextState.wifiTethered
                && wifiTetheredInterfaceLabel != null
                && !wifiTetheredInterfaceLabel.isEmpty();
        LocationMonitor locationMonitor = (LocationMonitor) getEngine().getListenerRegistry(MonitorType.LocationMonitor);
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor)
                getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        ScreenStateMonitor screenStateMonitor = (ScreenStateMonitor) getEngine().getListenerRegistry(MonitorType.ScreenStateMonitor);
        UsageSnapshot snapshotHolder = new UsageSnapshot();
        snapshotHolder.statsMap = snapshotStats;
        snapshotHolder.location = locationMonitor.getLastLocation();
        snapshotHolder.mobileNetwork = networkContextMonitor.mobileNetwork;
        snapshotHolder.ratType = networkContextMonitor.contextState.rat;
        // Truncated to the hour start; message 1 uses this value to detect the hour rollover, and
        // the Usage rows use it as their timestamp.
        snapshotHolder.timestamp = IntervalDates.getHourStart(date);
        snapshotHolder.wifiNetwork = networkContextMonitor.wifiNetwork;
        snapshotHolder.timezoneOffset = IntervalDates.getTimeZoneOffsetSeconds();
        snapshotHolder.screenSession = screenStateMonitor.screenSession;
        snapshotHolder.roaming = networkContextMonitor.isRoaming();
        snapshotHolder.mobileSubscriber = networkContextMonitor.subscriber;
        snapshotHolder.secondaryStatsMap = secondarySnapshotStats;
        snapshotHolder.usbTethering = isUsbTetheringActive;
        snapshotHolder.wifiTethering = isWifiTetheringActive;
        snapshotHolder.usbTetherIface = usbTetheredInterfaceLabel;
        snapshotHolder.wifiTetherIface = wifiTetheredInterfaceLabel;
        // The plan is resolved from the connection at recording time; a null plan makes every
        // buildDeltas pass of this snapshot write nothing.
        snapshotHolder.planConfig = resolvePlanConfig(networkContextMonitor);
        new StringBuilder("snapshot.PlanConfig: ").append(snapshotHolder.planConfig);
        setSnapshotHolder(snapshotHolder);
        // A new baseline starts new Usage rows and subtracts nothing from its first deltas.
        usageRecords.clear();
        lastSnapshot = null;
    }

    /**
     * Resolves the desired plan config from a NetworkContextMonitor object.
     */
    private PlanConfig resolvePlanConfig(NetworkContextMonitor networkContextMonitor) {
        PlanConfig planConfig = null;
        // Wi-Fi takes precedence over mobile. A Wi-Fi plan keeps the Wifi mode with the roaming
        // flag, while mobile roaming switches to the Roaming mode.
        if(networkContextMonitor.contextState.wifiConnected) {
            if(networkContextMonitor.isRoaming()) {
                planConfig = getEngine().createDefaultPlanConfig(PlanModeTypeEnum.Wifi, true);
            } else {
                planConfig = getEngine().createDefaultPlanConfig(PlanModeTypeEnum.Wifi, false);
            }
        } else if(networkContextMonitor.contextState.connected) {
            if(networkContextMonitor.isRoaming()) {
                planConfig = getEngine().createDefaultPlanConfig(PlanModeTypeEnum.Roaming, true);
            } else {
                planConfig = getEngine().createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false);
            }
        }
        // The result is null when neither Wi-Fi nor mobile is connected, or when the engine
        // returns no plan; callers skip writes or fall back in that case.
        if(planConfig == null) {
            Logger.warn("DataUsageCollector", "planConfig == null. getIsWifiConnected: " + networkContextMonitor.contextState.wifiConnected + ". getIsMobileConnected: " + networkContextMonitor.contextState.connected);
        }
        return planConfig;
    }

    // Tells every registered collector that the usage of a plan mode grew significantly.
    private void notifyPlanModeSignificant(PlanModeTypeEnum modeType) {
        // Iterates entryCache under its own lock and calls setPlanMode with the mode on each
        // listener, cast to BaseStatsCollector.
        synchronized(entryCache) {
            for(EventListener listener : entryCache) {
                ((BaseStatsCollector) listener).setPlanMode(modeType);
            }
        }
    }

    /**
     * Calls start() on every listener in entryCache; message 1 calls this only after an hour or
     * zone rollover.
     */
    private void notifyUsageUpdated() {
        synchronized(entryCache) {
            for(EventListener listener : entryCache) {
                ((BaseStatsCollector) listener).start();
            }
        }
    }

    /**
     * Calls stop() on every listener in entryCache at the end of each buildDeltas pass.
     */
    private void notifyDeltasUpdated() {
        synchronized(entryCache) {
            for(EventListener listener : entryCache) {
                ((BaseStatsCollector) listener).stop();
            }
        }
    }

    /**
     * Records the interface traffic between the persisted stats and the current interface stats
     * as untracked usage.
     */
    private void processUntrackedUsages(TrafficStatsMap ifaceUsageAllSnapshot, TrafficStatsMap detailedUsageSnapshot) {
        StoreFacade storeFacade = getEngine().getEngine();
        // The snapshot context saved by the last committed buildDeltas; its timestamp, subscriber
        // and roaming flag are given to every untracked row.
        UsageSnapshot loadSnapshot = StatsPersister.loadSnapshot(storeFacade);
        AppVersion appVersion = getInstalledPackageMonitor().getVersionForUid(SuperApps.SuperAppEnum.UNTRACKED_USAGES.getUid());
        // A local list that shadows the usageRecords field; these rows are always inserted, never
        // cached or updated.
        List<Usage> usageRecords = new ArrayList<Usage>();
        // Nothing is recorded without persisted counters, a saved snapshot, and an
        // installed-package entry for the untracked-usage app.
        if(detailedUsageSnapshot != null && detailedUsageSnapshot.entries.size() != 0 && loadSnapshot != null && appVersion != null) {
            boolean roaming = loadSnapshot.roaming;
            MobileSubscriber subscriber = loadSnapshot.mobileSubscriber;
            MobileNetwork mobileNetwork = loadSnapshot.mobileNetwork;
            Date timestamp = loadSnapshot.timestamp;
            int timeZoneOffset = loadSnapshot.timezoneOffset;
            boolean isUsageAccessBlocked = AppOpsUtil.isUsageAccessBlocked(getEngine().getContext());
            boolean isUsageAccessSettingsMissing = AppOpsUtil.isUsageAccessSettingsMissing(getEngine().getContext().getPackageManager());
            byte flags = buildUsageFlags(0, false, false, isUsageAccessBlocked, isUsageAccessSettingsMissing);
            for(TrafficStatsEntry currStat : ifaceUsageAllSnapshot.entries.values()) {
                InterfaceType interfaceType = statsFactory.getInterfaceType(currStat.iface);
                // Only interfaces classified as Mobile or Wifi produce rows.
                if(interfaceType == InterfaceType.Mobile || interfaceType == InterfaceType.Wifi) {
                    boolean isWifiPlan = interfaceType == InterfaceType.Wifi;
                    // Matches by interface name; an interface missing from the persisted counters
                    // counts its whole current counter.
                    TrafficStatsEntry detailedStat = detailedUsageSnapshot.findByIface(currStat.iface);
                    long detailedRx = detailedStat != null ? detailedStat.rxBytes : 0L;
                    long detailedTx = detailedStat != null ? detailedStat.txBytes : 0L;
                    // For example, a persisted rx of 10000 and a current rx of 12500 give 2500
                    // untracked ingress bytes.
                    long delta = currStat.rxBytes - detailedRx;
                    long iDeltaTx = currStat.txBytes - detailedTx;
                    // Rows are stored only when neither direction went down and at least one grew;
                    // counters below the persisted values are skipped.
                    if(delta >= 0L && iDeltaTx >= 0L && (delta != 0L || iDeltaTx != 0L)) {
                        PlanConfig planConfig;
                        // The plan comes from the persisted subscriber and roaming flag. Wi-Fi
                        // keeps the Wifi mode with the roaming flag, while mobile roaming uses the
                        // Roaming mode.
                        if(isWifiPlan) {
                            if(roaming) {
                                planConfig = getEngine().createPlanConfig(subscriber, PlanModeTypeEnum.Wifi, true);
                            } else {
                                planConfig = getEngine().createPlanConfig(subscriber, PlanModeTypeEnum.Wifi, false);
                            }
                        } else if(roaming) {
                            planConfig = getEngine().createPlanConfig(subscriber, PlanModeTypeEnum.Roaming, true);
                        } else {
                            planConfig = getEngine().createPlanConfig(subscriber, PlanModeTypeEnum.Mobile, false);
                        }
                        if(planConfig == null) {
                            Logger.warn("DataUsageCollector", "planConfig == null. isWifiPlan: " + isWifiPlan + ". isMobileRoaming: " + roaming);
                        }
                        Usage usage = new Usage();
                        usage.setMobileNetwork(mobileNetwork);
                        usage.setPlanConfig(planConfig);
                        usage.setAppVersion(appVersion);
                        // Uses the saved snapshot's time, so the traffic lands in the hour of the
                        // last committed pass rather than now.
                        usage.setUsageTimestamp(timestamp);
                        usage.setTimeZoneOffset(timeZoneOffset);
                        usage.setIngressUsage(delta);
                        usage.setEgressUsage(iDeltaTx);
                        usage.setRadioAccessTechnology(RatEnum.UNKNOWN);
                        usage.setFlags(flags);
                        usage.setUsageCategory(UsageCategoryEnum.Data);
                        usageRecords.add(usage);
                    }
                }
            }
            // All rows are collected first and then inserted one by one.
            for(Usage usage : usageRecords) {
                new StringBuilder("processUntrackedUsages. usage: ").append(usage);
                storeFacade.addUsage(usage);
            }
        }
    }

    private InstalledPackageMonitor installedPackageMonitor;

    /**
     * Looked up on first use and cached for the collector's lifetime.
     */
    private InstalledPackageMonitor getInstalledPackageMonitor() {
        if(installedPackageMonitor == null) {
            installedPackageMonitor = (InstalledPackageMonitor) getEngine().getListenerRegistry(MonitorType.InstalledPackageMonitor);
        }
        return installedPackageMonitor;
    }

    /**
     * Packs the usage flags: set 1 (4), zero-rated app (8), usage access blocked (16),
     * zero-rated time slot (32) and missing usage access settings (64).
     */
    private static byte buildUsageFlags(int set, boolean isZeroRatedApp, boolean isZeroRatedTimeSlot,
            boolean isUsageAccessBlocked, boolean isUsageAccessSettingsMissing) {
        int flags = 0;
        // Only a set value of 1 sets a bit; bits 1 and 2 are never set here. For example, set 1
        // with a zero-rated app and usage access blocked gives 4 | 8 | 16 = 28.
        if(set == 1) {
            flags |= 4;
        }
        if(isZeroRatedApp) {
            flags |= 8;
        }
        if(isZeroRatedTimeSlot) {
            flags |= 32;
        }
        if(isUsageAccessBlocked) {
            flags |= 16;
        }
        if(isUsageAccessSettingsMissing) {
            flags |= 64;
        }
        return (byte) flags;
    }

    /**
     * Reads the monitor's vpnActive field on every call.
     */
    private boolean isVpnConnected() {
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        new StringBuilder("getIsVpnConnected: ").append(networkContextMonitor.vpnActive);
        return networkContextMonitor.vpnActive;
    }
}
