/*
 * Opens and migrates the app's SQLite database through ORMLite, hands out lazily created DAOs, and
 * broadcasts store changes to registered listeners. onCreate builds the tables and a unique index
 * on the persistent_context key, and onUpgrade passes the version range to UpgradeHelper. Plan
 * config, alert rule, triggered alert and reset notifications each run on an AsyncTask worker, and
 * every loop over the shared listeners collection holds its monitor. A map of cached usage totals
 * is read by getTotalUsage, adjusted in place by onUsageStored and emptied by clearCaches2. Reads
 * and adjustments only take effect after the reset task has set cacheReady. saveTrafficCounters
 * turns counter fields into a 0..100 figure and pushes it to listeners.
 */
package com.velnovel.android.da.service.engine.persistentStore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.Carrier;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.PhoneNumber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanCostCalculation;
import com.velnovel.android.da.common.sdk.entities.ScreenSession;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUsage;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.da.common.sdk.entities.TelephonyLog;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.service.engine.core.events.ListenerCollection;
import com.velnovel.android.da.service.engine.persistentStore.keys.UsageRangeKey;
import com.velnovel.android.da.service.engine.persistentStore.keys.UsageSnapshot;
import com.velnovel.android.da.service.engine.persistentStore.legacy.TrafficCounters;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;
import com.velnovel.android.da.service.engine.persistentStore.entities.ReporterCheckIn;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides
 * the DAOs used by the other classes.
 */
public final class PersistentStoreHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Each DAO field stays null until its getter's first successful getDao call. A getDao that
     * throws leaves the field null, so the next call to the same getter tries again.
     */
    private Dao<AlertRule, Integer> alertRuleDao = null;
    private Dao<App, Integer> appDao = null;
    private Dao<AppVersion, Integer> appVersionDao = null;
    private Dao<Location, Integer> locationDao = null;
    private Dao<MobileNetwork, Integer> mobileNetworkDao = null;
    private Dao<MobileSubscriber, Integer> mobileSubscriberDao = null;
    private Dao<PersistentContext, Integer> persistentContextDao = null;
    private Dao<PlanConfig, Integer> planConfigDao = null;
    private Dao<TriggeredAlert, Integer> triggeredAlertDao = null;
    private Dao<Usage, Integer> usageDao = null;
    private Dao<WifiNetwork, Integer> wifiNetworkDao = null;
    private Dao<ReporterCheckIn, Integer> reporterCheckInDao = null;
    private Dao<UpgradeMapping, Integer> upgradeMappingDao = null;
    private Dao<ScreenSession, Integer> screenSessionDao = null;
    private Dao<SharedPlanGroup, Integer> sharedPlanGroupDao = null;
    private Dao<SharedPlanUser, Integer> sharedPlanUserDao = null;
    private Dao<SharedPlanDevice, Integer> sharedPlanDeviceDao = null;
    private Dao<SharedPlanPlanConfig, Integer> sharedPlanPlanConfigDao = null;
    private Dao<SharedPlanUsage, Integer> sharedPlanUsageDao = null;
    private Dao<SharedPlanAlertRule, Integer> sharedPlanAlertRuleDao = null;
    private Dao<SharedPlanTriggeredAlert, Integer> sharedPlanTriggeredAlertDao = null;
    private Dao<AppInstallationEvent, Integer> appInstallationEventDao = null;
    private Dao<Carrier, Integer> carrierDao = null;
    private Dao<ZeroRatedAppRule, Integer> zeroRatedAppRuleDao = null;
    private Dao<ZeroRatedTimeSlot, Integer> zeroRatedTimeSlotDao = null;
    private Dao<WidgetConfig, Integer> widgetConfigDao = null;
    private Dao<PhoneNumber, Integer> phoneNumberDao = null;
    private Dao<AvailablePlan, Integer> availablePlanDao = null;
    private Dao<AvailableRegion, Integer> availableRegionDao = null;
    private Dao<PlanCostCalculation, Integer> planCostCalculationDao = null;
    private Dao<TelephonyLog, Integer> telephonyLogDao = null;
    private Dao<StoreItem, Integer> storeItemDao = null;
    private Dao<CompletedSurvey, Integer> completedSurveyDao = null;
    private Dao<CheckInMilestoneItem, Integer> checkInMilestoneItemDao = null;

    /**
     * Each dispatch loop in this class holds this collection's monitor for the whole iteration.
     * Every listener callback therefore runs with that lock held, and a callback that blocks also
     * holds up the other dispatches.
     */
    final ListenerCollection<PersistentStoreListener> listeners = new ListenerCollection<PersistentStoreListener>();

    /**
     * Maps UsageRangeKey to a Long total. Every access in this class synchronizes on the map
     * itself. Entries are changed in place by applyUsageDelta and removed only by clearCaches2.
     */
    public final HashMap totalUsageCache = new HashMap();

    /**
     * Starts at -1, outside 0..100, so the first call to saveTrafficCounters always notifies.
     */
    private int lastPercent = -1;

    /**
     * Gates both reading and updating the usage cache. Until CacheResetTask has run, getTotalUsage
     * returns null and onUsageStored ignores every usage.
     */
    boolean cacheReady = false;

    final Map<PlanConfig, List<ZeroRatedAppRule>> zeroRatedAppRulesByPlan = new HashMap<PlanConfig, List<ZeroRatedAppRule>>();
    final Map<PlanConfig, List<ZeroRatedTimeSlot>> zeroRatedTimeSlotsByPlan = new HashMap<PlanConfig, List<ZeroRatedTimeSlot>>();

    /**
     * Passed on to UpgradeHelper during onUpgrade, so it must be set before the first database
     * open that needs a migration.
     */
    public Context context = null;
    String databaseName;
    private int version;

    /**
     * Family of methods for maintaining database
     */

    public PersistentStoreHelper(Context context, String databaseName) {
        // SQLiteOpenHelper compares 750 with the version stored in the file. It calls onCreate for
        // a new file and onUpgrade for a lower stored version, then records 750. The field set
        // below repeats the number, so both must change together.
        super(context, databaseName, null, 750);
        this.context = context;
        this.databaseName = databaseName;
        this.version = 750;
    }

    /**
     * Runs only when the database has no schema yet, inside the transaction SQLiteOpenHelper opens
     * around it, so a throw here rolls back every table already created.
     */
    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // The first createTable that throws skips every table after it in this list. The
            // failure is logged and rethrown, so the database is not opened with a partial schema.
            try {
                // The order of these calls sets the order of table creation. The index statement
                // must come after PersistentContext because it targets the persistent_context
                // table.
                TableUtils.createTable(connectionSource, AlertRule.class);
                TableUtils.createTable(connectionSource, App.class);
                TableUtils.createTable(connectionSource, AppVersion.class);
                TableUtils.createTable(connectionSource, Location.class);
                TableUtils.createTable(connectionSource, MobileNetwork.class);
                TableUtils.createTable(connectionSource, MobileSubscriber.class);
                TableUtils.createTable(connectionSource, PersistentContext.class);
                TableUtils.createTable(connectionSource, PlanConfig.class);
                TableUtils.createTable(connectionSource, TriggeredAlert.class);
                TableUtils.createTable(connectionSource, WifiNetwork.class);
                TableUtils.createTable(connectionSource, Usage.class);
                TableUtils.createTable(connectionSource, SharedPlanGroup.class);
                TableUtils.createTable(connectionSource, SharedPlanUser.class);
                TableUtils.createTable(connectionSource, SharedPlanDevice.class);
                TableUtils.createTable(connectionSource, SharedPlanPlanConfig.class);
                TableUtils.createTable(connectionSource, SharedPlanUsage.class);
                TableUtils.createTable(connectionSource, SharedPlanAlertRule.class);
                TableUtils.createTable(connectionSource, SharedPlanTriggeredAlert.class);
                TableUtils.createTable(connectionSource, Carrier.class);
                TableUtils.createTable(connectionSource, ZeroRatedAppRule.class);
                TableUtils.createTable(connectionSource, ZeroRatedTimeSlot.class);
                TableUtils.createTable(connectionSource, WidgetConfig.class);
                TableUtils.createTable(connectionSource, PhoneNumber.class);
                TableUtils.createTable(connectionSource, AvailablePlan.class);
                TableUtils.createTable(connectionSource, AvailableRegion.class);
                TableUtils.createTable(connectionSource, PlanCostCalculation.class);
                TableUtils.createTable(connectionSource, TelephonyLog.class);
                TableUtils.createTable(connectionSource, StoreItem.class);
                TableUtils.createTable(connectionSource, CompletedSurvey.class);
                TableUtils.createTable(connectionSource, CheckInMilestoneItem.class);
                TableUtils.createTable(connectionSource, ReporterCheckIn.class);
                TableUtils.createTable(connectionSource, UpgradeMapping.class);
                TableUtils.createTable(connectionSource, ScreenSession.class);
                TableUtils.createTable(connectionSource, AppInstallationEvent.class);
                // The "INSERT OR REPLACE INTO persistent_context(key,value)" statements of the
                // migrations and the trimmer need one row per key.
                sqLiteDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `persistent_context_key_index` ON `persistent_context` ( `key` )");
            } catch (Exception e) {
                // The message is logged here, and the failure is passed on to the outer handler.
                Logger.format("Failed to create database [%s]", e.getMessage());
                // The inner wrapper is caught by the outer handler and wrapped once more. The
                // exception seen by the caller therefore has two RuntimeException layers over the
                // original cause.
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            // Logs the full stack trace under this class's tag, while the inner handler only
            // logged the message text.
            Logger.errorWithException("PersistentStoreHelper", "Could not create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs inside SQLiteOpenHelper's transaction when the stored version is below 750, so a throw
     * leaves the whole upgrade unapplied.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Logger.format("--> onUpgrade (oldVersion [%d], newVersion [%d]", oldVersion, newVersion);
        try {
            // Steps are applied only for a forward or equal version. For example, oldVersion 740
            // and newVersion 750 pass 740 and 750 to performIncrementalUpdates2, while a downgrade
            // would skip the incremental steps entirely.
            if (newVersion >= oldVersion) {
                // Any exception here is logged and rethrown. SQLiteOpenHelper then does not record
                // newVersion, so a failed step is retried on the next open.
                UpgradeHelper.getInstance().performIncrementalUpdates2(context, sqLiteDatabase, oldVersion, newVersion);
            }
        } catch (Exception e) {
            Logger.errorWithException("PersistentStoreHelper", "Could not upgrade database", e);
            // Rethrowing makes the open itself fail, so callers of getWritableDatabase or getDao
            // see the error instead of a half-migrated schema.
            throw new RuntimeException(e);
        }
    }

    /**
     * Family of methods for getting DAO's
     */

    public final Dao<AlertRule, Integer> getAlertRuleDao() {
        // The same pattern holds for every DAO getter below. The first call asks ORMLite's getDao,
        // and the result is kept in the field. On SQLException the error is logged and null is
        // returned, so callers must handle a null DAO.
        if (alertRuleDao == null) {
            try {
                alertRuleDao = getDao(AlertRule.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table alert_rule", e);
            }
        }
        return alertRuleDao;
    }

    public final Dao<App, Integer> getAppDao() {
        if (appDao == null) {
            try {
                appDao = getDao(App.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table app", e);
            }
        }
        return appDao;
    }

    public final Dao<AppVersion, Integer> getAppVersionDao() {
        if (appVersionDao == null) {
            try {
                appVersionDao = getDao(AppVersion.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table app_version", e);
            }
        }
        return appVersionDao;
    }

    public final Dao<Location, Integer> getLocationDao() {
        if (locationDao == null) {
            try {
                locationDao = getDao(Location.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table location", e);
            }
        }
        return locationDao;
    }

    public final Dao<MobileNetwork, Integer> getMobileNetworkDao() {
        if (mobileNetworkDao == null) {
            try {
                mobileNetworkDao = getDao(MobileNetwork.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table mobile_network", e);
            }
        }
        return mobileNetworkDao;
    }

    public final Dao<MobileSubscriber, Integer> getMobileSubscriberDao() {
        if (mobileSubscriberDao == null) {
            try {
                mobileSubscriberDao = getDao(MobileSubscriber.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table mobile_subscriber", e);
            }
        }
        return mobileSubscriberDao;
    }

    public final Dao<PersistentContext, Integer> getPersistentContextDao() {
        if (persistentContextDao == null) {
            try {
                persistentContextDao = getDao(PersistentContext.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table persistent_context", e);
            }
        }
        return persistentContextDao;
    }

    public final Dao<PlanConfig, Integer> getPlanConfigDao() {
        if (planConfigDao == null) {
            try {
                planConfigDao = getDao(PlanConfig.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table plan_config", e);
            }
        }
        return planConfigDao;
    }

    public final Dao<TriggeredAlert, Integer> getTriggeredAlertDao() {
        if (triggeredAlertDao == null) {
            try {
                triggeredAlertDao = getDao(TriggeredAlert.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table triggered_alert", e);
            }
        }
        return triggeredAlertDao;
    }

    /**
     * The usage DAO stores rows whose data deltas onUsageStored mirrors into the cached totals.
     */
    public final Dao<Usage, Integer> getUsageDao() {
        if (usageDao == null) {
            try {
                usageDao = getDao(Usage.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table usage", e);
            }
        }
        return usageDao;
    }

    public final Dao<WifiNetwork, Integer> getWifiNetworkDao() {
        if (wifiNetworkDao == null) {
            try {
                wifiNetworkDao = getDao(WifiNetwork.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table wifi_network", e);
            }
        }
        return wifiNetworkDao;
    }

    public final Dao<ReporterCheckIn, Integer> getReporterCheckInDao() {
        if (reporterCheckInDao == null) {
            try {
                reporterCheckInDao = getDao(ReporterCheckIn.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table reporter_check_in", e);
            }
        }
        return reporterCheckInDao;
    }

    public final Dao<UpgradeMapping, Integer> getUpgradeMappingDao() {
        if (upgradeMappingDao == null) {
            try {
                upgradeMappingDao = getDao(UpgradeMapping.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table upgrade_mapping", e);
            }
        }
        return upgradeMappingDao;
    }

    public final Dao<ScreenSession, Integer> getScreenSessionDao() {
        if (screenSessionDao == null) {
            try {
                screenSessionDao = getDao(ScreenSession.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table screen_session", e);
            }
        }
        return screenSessionDao;
    }

    public final Dao<SharedPlanGroup, Integer> getSharedPlanGroupDao() {
        if (sharedPlanGroupDao == null) {
            try {
                sharedPlanGroupDao = getDao(SharedPlanGroup.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table shared_plan_group", e);
            }
        }
        return sharedPlanGroupDao;
    }

    public final Dao<SharedPlanUser, Integer> getSharedPlanUserDao() {
        if (sharedPlanUserDao == null) {
            try {
                sharedPlanUserDao = getDao(SharedPlanUser.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table shared_plan_user", e);
            }
        }
        return sharedPlanUserDao;
    }

    public final Dao<SharedPlanDevice, Integer> getSharedPlanDeviceDao() {
        if (sharedPlanDeviceDao == null) {
            try {
                sharedPlanDeviceDao = getDao(SharedPlanDevice.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table shared_plan_device", e);
            }
        }
        return sharedPlanDeviceDao;
    }

    public final Dao<SharedPlanPlanConfig, Integer> getSharedPlanPlanConfigDao() {
        if (sharedPlanPlanConfigDao == null) {
            try {
                sharedPlanPlanConfigDao = getDao(SharedPlanPlanConfig.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table shared_plan_plan_config", e);
            }
        }
        return sharedPlanPlanConfigDao;
    }

    public final Dao<SharedPlanUsage, Integer> getSharedPlanUsageDao() {
        if (sharedPlanUsageDao == null) {
            try {
                sharedPlanUsageDao = getDao(SharedPlanUsage.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table shared_plan_usage", e);
            }
        }
        return sharedPlanUsageDao;
    }

    public final Dao<SharedPlanAlertRule, Integer> getSharedPlanAlertRuleDao() {
        if (sharedPlanAlertRuleDao == null) {
            try {
                sharedPlanAlertRuleDao = getDao(SharedPlanAlertRule.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table shared_plan_alert_rule", e);
            }
        }
        return sharedPlanAlertRuleDao;
    }

    public final Dao<SharedPlanTriggeredAlert, Integer> getSharedPlanTriggeredAlertDao() {
        if (sharedPlanTriggeredAlertDao == null) {
            try {
                sharedPlanTriggeredAlertDao = getDao(SharedPlanTriggeredAlert.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table shared_plan_triggered_alert", e);
            }
        }
        return sharedPlanTriggeredAlertDao;
    }

    public final Dao<AppInstallationEvent, Integer> getAppInstallationEventDao() {
        if (appInstallationEventDao == null) {
            try {
                appInstallationEventDao = getDao(AppInstallationEvent.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table app_installation_event", e);
            }
        }
        return appInstallationEventDao;
    }

    /**
     * The zero-rated flag on stored usage decides which cached totals applyUsageDelta adjusts, so
     * zero-rated rules and slots affect usage filters as well as these tables.
     */
    public final Dao<ZeroRatedAppRule, Integer> getZeroRatedAppRuleDao() {
        if (zeroRatedAppRuleDao == null) {
            try {
                zeroRatedAppRuleDao = getDao(ZeroRatedAppRule.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table zero_rated_apps", e);
            }
        }
        return zeroRatedAppRuleDao;
    }

    public final Dao<ZeroRatedTimeSlot, Integer> getZeroRatedTimeSlotDao() {
        if (zeroRatedTimeSlotDao == null) {
            try {
                zeroRatedTimeSlotDao = getDao(ZeroRatedTimeSlot.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table zero_rated_time_slot", e);
            }
        }
        return zeroRatedTimeSlotDao;
    }

    public final Dao<WidgetConfig, Integer> getWidgetConfigDao() {
        if (widgetConfigDao == null) {
            try {
                widgetConfigDao = getDao(WidgetConfig.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table widget_config", e);
            }
        }
        return widgetConfigDao;
    }

    public final Dao<PhoneNumber, Integer> getPhoneNumberDao() {
        if (phoneNumberDao == null) {
            try {
                phoneNumberDao = getDao(PhoneNumber.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table call", e);
            }
        }
        return phoneNumberDao;
    }

    public final Dao<AvailablePlan, Integer> getAvailablePlanDao() {
        if (availablePlanDao == null) {
            try {
                availablePlanDao = getDao(AvailablePlan.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table call", e);
            }
        }
        return availablePlanDao;
    }

    public final Dao<AvailableRegion, Integer> getAvailableRegionDao() {
        if (availableRegionDao == null) {
            try {
                availableRegionDao = getDao(AvailableRegion.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table call", e);
            }
        }
        return availableRegionDao;
    }

    public final Dao<PlanCostCalculation, Integer> getPlanCostCalculationDao() {
        if (planCostCalculationDao == null) {
            try {
                planCostCalculationDao = getDao(PlanCostCalculation.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table call", e);
            }
        }
        return planCostCalculationDao;
    }

    public final Dao<TelephonyLog, Integer> getTelephonyLogDao() {
        if (telephonyLogDao == null) {
            try {
                telephonyLogDao = getDao(TelephonyLog.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table telephony_log", e);
            }
        }
        return telephonyLogDao;
    }

    public final Dao<StoreItem, Integer> getStoreItemDao() {
        if (storeItemDao == null) {
            try {
                storeItemDao = getDao(StoreItem.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table call", e);
            }
        }
        return storeItemDao;
    }

    public final Dao<CheckInMilestoneItem, Integer> getCheckInMilestoneItemDao() {
        if (checkInMilestoneItemDao == null) {
            try {
                checkInMilestoneItemDao = getDao(CheckInMilestoneItem.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table call", e);
            }
        }
        return checkInMilestoneItemDao;
    }

    public final Dao<CompletedSurvey, Integer> getCompletedSurveyDao() {
        if (completedSurveyDao == null) {
            try {
                completedSurveyDao = getDao(CompletedSurvey.class);
            } catch (SQLException e) {
                Logger.errorWithException("PersistentStoreHelper", "Could not access table call", e);
            }
        }
        return completedSurveyDao;
    }

    /**
     * Returns at once. Listeners get onPlanConfigChanged2 later on the AsyncTask worker thread, so
     * the caller must not assume they have reacted when this returns. execute runs tasks one at a
     * time, so notifications arrive in submission order.
     */
    public final void notifyPlanConfigChanged(IPlanConfig list) {
        new PlanConfigTask().execute(list);
    }

    /**
     * Same asynchronous hand-off as the plan config notice, delivering the rule through
     * onAlertRuleChanged2.
     */
    public final void notifyAlertRuleChanged(IAlertRule rule) {
        new AlertRuleTask().execute(rule);
    }

    /**
     * Same asynchronous hand-off, delivering the alert through onTriggeredAlertChanged2.
     */
    public final void notifyTriggeredAlertChanged(ITriggeredAlert alert) {
        new TriggeredAlertTask().execute(alert);
    }

    /**
     * Besides calling onReset on each listener, the task switches cacheReady on. This call is what
     * enables the usage cache.
     */
    public final void resetListeners() {
        new CacheResetTask().execute();
    }

    /**
     * Works out a percentage and notifies listeners. percentZero forces 0 and wins over
     * percentHundred. percentHundred alone forces 100. Otherwise the figure comes from the
     * counters.
     */
    public final void saveTrafficCounters(TrafficCounters counters, boolean percentZero, boolean percentHundred) {
        int percent = 100;
        if (percentZero) {
            percent = 0;
        } else if (!percentHundred) {
            // The numerator is (peakUploadBytes - uploadBytes) + (peakDownloadBytes -
            // downloadBytes), and the denominator is (peakDownloadBytes - downloadTotal) +
            // (peakUploadBytes - uploadTotal). The ratio times 100 is rounded, clamped to 0..100
            // and then capped at 99. Example: (100-40)+(300-160)=200 over (300-0)+(100-0)=400
            // gives 50. A numerator above the denominator gives 99, so only percentHundred reports
            // 100. A zero denominator gives 0, because the NaN or infinite ratio rounds to a value
            // the clamp turns into 0.
            percent = Math.min(Math.min(Math.max((int) Math.round((((counters.peakUploadBytes - counters.uploadBytes) + (counters.peakDownloadBytes - counters.downloadBytes)) /
                    (double) ((counters.peakDownloadBytes - counters.downloadTotal) + (counters.peakUploadBytes - counters.uploadTotal)) * 100)), 0), 100), 99);
        }

        // Computed values are sent only when they differ from the last one sent. The two flags
        // force a send even when the value repeats, so listeners always see an explicit 0 or 100.
        if (percent != lastPercent || percentZero || percentHundred) {
            // Updated before dispatch, so a callback that calls back into this method already
            // compares against the new value.
            lastPercent = percent;
            synchronized (listeners) {
                for (PersistentStoreListener listener : listeners) {
                    listener.onStoreChanged(percent);
                }
            }
        }
    }

    /**
     * Unlike saveTrafficCounters, this always notifies and does not update lastPercent. A later
     * saveTrafficCounters may therefore resend the same value.
     */
    public final void notifyPercentChanged(int percent) {
        // Runs on the calling thread, unlike the AsyncTask notifications, so listeners receive
        // this on whatever thread calls it.
        synchronized (listeners) {
            for (PersistentStoreListener listener : listeners) {
                listener.onStoreChanged(percent);
            }
        }
    }

    /**
     * Empties the cache but leaves cacheReady true. Until entries are put back, getTotalUsage
     * returns null for every range.
     */
    public final void clearCaches2() {
        Logger.format("--> clearCaches(%d)", System.currentTimeMillis());
        synchronized (totalUsageCache) {
            totalUsageCache.clear();
        }
    }

    /**
     * Returns null both when the cache is not ready and when no entry matches, so callers cannot
     * tell the two apart and must compute the total themselves. The lookup needs UsageRangeKey to
     * compare equal for the same begin, end, plans and filter.
     */
    public final Long getTotalUsage(long timestampBegin, long timestampEnd, List<PlanConfig> plans, UsageFilterEnum usageFilter) {
        synchronized (totalUsageCache) {
            if (cacheReady) {
                Long result;
                synchronized (totalUsageCache) {
                    // The key is built from all four arguments. The same range queried with a
                    // different plan list or filter is a separate entry.
                    UsageRangeKey key = new UsageRangeKey(timestampBegin, timestampEnd, plans, usageFilter);
                    result = (Long) totalUsageCache.get(key);
                }
                return result;
            }
        }

        return null;
    }

    /**
     * Only Data usage reaches the cache. Other categories leave every cached total unchanged, even
     * when cacheReady is true.
     */
    public final void onUsageStored(Usage usage) {
        if (cacheReady && usage.getUsageCategory() == UsageCategoryEnum.Data) {
            // The cached totals take the usage on the calling thread, before addUsage returns, so a
            // total queried and cached after the row was stored does not get it a second time.
            // getPlanConfig() must not be null here.
            applyUsageDelta(new UsageSnapshot(usage.getUsageTimestamp().getTime(), usage.getPlanConfig().getId(), usage.getTotalDeltaUsage(), usage.getIsZeroRated()));
        }
    }

    /**
     * Update all active caches that overlap with proposed usage
     */
    private void applyUsageDelta(UsageSnapshot usageSnapshot) {
        synchronized (totalUsageCache) {
            // Walks every cached entry for each stored usage, so the cost grows with the number of
            // cached ranges.
            for (Object obj : totalUsageCache.entrySet()) {
                Map.Entry<UsageRangeKey, Long> cache = (Map.Entry<UsageRangeKey, Long>) obj;
                UsageRangeKey key = cache.getKey();
                // An entry is a candidate only when the snapshot's timestamp lies in the key's
                // range and the snapshot's count value appears in the key's planConfigIds.
                if (key.isInRange(usageSnapshot.timestamp) && key.planConfigIds.contains(usageSnapshot.count)) {
                    boolean isMatch = false;
                    // The zero-rated flag chooses which filters take the delta. A zero-rated usage
                    // updates ZeroRatedOnly and All keys. A non-zero-rated one updates
                    // NonZeroRatedOnly, NonZeroRatedWithUsagePermission and All keys. Any filter
                    // not listed leaves isMatch false.
                    switch (key.usageFilter) {
                        case ZeroRatedOnly:
                            isMatch = usageSnapshot.collapsed;
                            break;
                        case NonZeroRatedOnly:
                        case NonZeroRatedWithUsagePermission:
                            isMatch = !usageSnapshot.collapsed;
                            break;
                        case All:
                            isMatch = true;
                            break;
                    }
                    // Zero and negative deltas never change a total.
                    if (isMatch && usageSnapshot.usageBytes > 0) {
                        Long cachedValue = cache.getValue();
                        Logger.format("<--> updateTotalUsageCache(key [%s], cachedValue [%d], delta [%d])", key.key,
                                cachedValue, usageSnapshot.usageBytes);
                        // setValue writes through to the map, so no re-put is needed. For example,
                        // a cached 1000 with a delta of 250 becomes 1250.
                        cache.setValue(cachedValue + usageSnapshot.usageBytes);
                    }
                }
            }
        }
    }

    /**
     * Delivers one alert rule to every listener on the AsyncTask worker thread and returns the
     * number of listeners reached.
     */
    private final class AlertRuleTask extends AsyncTask<IAlertRule, Object, Integer> {

        @Override
        protected final Integer doInBackground(IAlertRule... alertRules) {
            int countListeners = dispatchAlertRule(alertRules);

            return countListeners;
        }

        private Integer dispatchAlertRule(IAlertRule... alertRules) {
            synchronized (listeners) {
                for (PersistentStoreListener listener : listeners) {
                    // Only the first vararg element is delivered. notifyAlertRuleChanged always
                    // passes exactly one rule.
                    listener.onAlertRuleChanged2(alertRules[0]);
                }
                return listeners.size();
            }
        }
    }

    /**
     * Delivers one plan config to every listener on the AsyncTask worker and returns the number of
     * listeners reached.
     */
    private final class PlanConfigTask extends AsyncTask<IPlanConfig, Object, Integer> {

        @Override
        protected final Integer doInBackground(IPlanConfig... planConfigs) {
            int countListeners = dispatchPlanConfig(planConfigs);

            return countListeners;
        }

        private Integer dispatchPlanConfig(IPlanConfig... planConfigs) {
            synchronized (listeners) {
                for (PersistentStoreListener listener : listeners) {
                    // Only the first element is sent, matching the single argument passed by
                    // notifyPlanConfigChanged.
                    listener.onPlanConfigChanged2(planConfigs[0]);
                }
                return listeners.size();
            }
        }
    }

    /**
     * Delivers one triggered alert to every listener on the AsyncTask worker and returns the
     * number of listeners reached.
     */
    private final class TriggeredAlertTask extends AsyncTask<ITriggeredAlert, Object, Integer> {

        @Override
        protected final Integer doInBackground(ITriggeredAlert... triggeredAlert) {
            int countListeners = dispatchTriggeredAlert(triggeredAlert);

            return countListeners;
        }

        private Integer dispatchTriggeredAlert(ITriggeredAlert... triggeredAlert) {
            synchronized (listeners) {
                for (PersistentStoreListener listener : listeners) {
                    // Only the first element is sent, matching the single argument passed by
                    // notifyTriggeredAlertChanged.
                    listener.onTriggeredAlertChanged2(triggeredAlert[0]);
                }
                return listeners.size();
            }
        }
    }

    /**
     * Enables the usage cache and then asks every listener to reset, all on the AsyncTask worker
     * thread.
     */
    private final class CacheResetTask extends AsyncTask<Void, Object, Integer> {

        @Override
        protected final Integer doInBackground(Void... voids) {
            int countListeners = resetAllListeners();

            return countListeners;
        }

        private Integer resetAllListeners() {
            // The flag is set before listeners are told, so their onReset handlers already see
            // getTotalUsage and onUsageStored as active. Nothing shown here sets it back to
            // false.
            cacheReady = true;
            int countListeners;
            synchronized (listeners) {
                // Counted during the loop rather than read from size, so the result is exactly the
                // number of onReset calls made.
                countListeners = 0;

                for (PersistentStoreListener listener : listeners) {
                    listener.onReset();
                    countListeners++;
                }
            }

            return countListeners;
        }

    }

    /**
     * Builds the path as the app's data directory, then "databases", then the given name. For
     * example, data directory D and name "store.db" give D/databases/store.db. Only a File object
     * is made, and the file may not exist. If the package lookup throws, the failure is logged and
     * null is returned, so callers must check for null.
     */
    public static File getDatabaseFile(Context context, String databaseName) {
        String packageName = context.getPackageName();
        File databaseFile = null;

        try {
            String databaseFilePath = String.format("%s/databases/%s", context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir, databaseName);
            databaseFile = new File(databaseFilePath);
        } catch (Exception e) {
            Logger.format("Package [%s] not found", packageName);
        }

        return databaseFile;
    }
}
