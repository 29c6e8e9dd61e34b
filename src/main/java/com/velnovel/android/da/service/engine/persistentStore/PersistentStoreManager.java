/*
 * Singleton facade over the app's ORMLite and SQLite store: onEngineReady opens a
 * PersistentStoreHelper from the engine's context and configured database name, and every other
 * method reaches the tables through that helper's DAOs, raw SQL strings or a readable
 * SQLiteDatabase. Most methods catch SQLException, log it and return false, null, 0, -1 or an
 * empty list, so callers learn of failure only through those values. Multi-step changes such as
 * deleting rules with their triggered alerts, replacing widgets or importing legacy usage run
 * inside TransactionManager.callInTransaction, so an exception rolls the whole step back. The
 * helper also holds shared caches (data usage totals, zero-rated app rules and time slots per
 * plan) that writers here clear or reload and readers guard with synchronized blocks on the maps.
 * Until onEngineReady has run, isAvailable is false and any call that dereferences the helper
 * fails; importDatabase later swaps the helper for a new one on the imported file.
 */
package com.velnovel.android.da.service.engine.persistentStore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.velnovel.android.da.common.sdk.SuperApps;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.PhoneNumber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanCostCalculation;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RatEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.ScreenSession;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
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
import com.velnovel.android.da.common.sdk.entities.planRecommender.RecommenderUsage;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.DataRolloverUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.PlanConfigRepository;
import com.velnovel.android.da.service.alert.PlanRecommenderController.UsagePeriod;
import com.velnovel.android.da.service.alert.PlanRecommenderController;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEventTypeEnum;
import com.velnovel.android.da.service.engine.persistentStore.entities.CheckInStatusEnum;
import com.velnovel.android.da.service.engine.persistentStore.entities.LegacyUsageItem;
import com.velnovel.android.da.service.engine.persistentStore.entities.ReporterCheckIn;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;
import com.velnovel.android.da.service.engine.persistentStore.keys.CacheKey;
import com.velnovel.android.da.service.engine.persistentStore.keys.UsageRangeKey;
import com.velnovel.android.da.service.engine.persistentStore.legacy.LegacyImportHelper;
import com.velnovel.android.da.service.engine.persistentStore.legacy.UpgradeMappingHolder;
import com.velnovel.android.da.service.engine.persistentStore.trim.TrimScheduler;
import com.velnovel.android.da.service.engine.persistentStore.trim.UsageTrimmer;
import com.velnovel.android.da.service.engine.planmatcher.PlanMatcherManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Manages access to the persistent store.
 */
public class PersistentStoreManager implements StoreFacade, EngineAware, Action
{
    // -------------------------------------------------------------------------------------------
    // BEGIN: Statics
    // -------------------------------------------------------------------------------------------
    
    /* Members */
	/** The singleton instance of this class. **/
    private static volatile   PersistentStoreManager   instance         = null;
    
    /**
     * Adds a default plan config with the given mode and roaming flag to newPlanConfigs, unless
     * planConfigs already holds one.
     */
    static void addMissingPlans(List<PlanConfig> planConfigs, List<PlanConfig> newPlanConfigs,
            MobileSubscriber subscriber, PlanModeTypeEnum planModeType, Date startDate, boolean isRoaming)
    {
        // Only a config with both the same plan mode and the same roaming flag counts as already
        // present; for example, an existing Mobile non-roaming config does not stop a Mobile
        // roaming default from being added.
        for (PlanConfig existing : planConfigs)
        {
            if (existing.getPlanModeType() == planModeType && existing.getIsRoaming() == isRoaming)
            {
                // When a match exists nothing is appended, so newPlanConfigs is left exactly as
                // the caller passed it.
                return;
            }
        }
        // The default is a monthly, recurring Data plan starting at startDate, with a usage limit
        // and adjustment of 0 and no adjustment date; it is only appended to newPlanConfigs, and
        // nothing is written to the database here.
        PlanConfig planConfig = new PlanConfig();
        planConfig.setPlanModeType(planModeType);
        planConfig.setSubscriber(subscriber);
        planConfig.setUsageCategory(UsageCategoryEnum.Data);
        planConfig.setUsageLimit(0L);
        planConfig.setUsageLimitAdjustment(0L);
        planConfig.setUsageLimitAdjustmentDate(null);
        planConfig.setStartDate(startDate);
        planConfig.setIntervalType(IntervalTypeEnum.Monthly);
        planConfig.setIntervalCount(1);
        planConfig.setIsRecurring(true);
        planConfig.setIsRoaming(isRoaming);
        // Only the Wifi-mode default is marked configured; defaults of any other mode start out
        // unconfigured.
        planConfig.setIsConfigured(planModeType == PlanModeTypeEnum.Wifi);
        newPlanConfigs.add(planConfig);
    }
    
    /**
     * @return The singleton instance of the Pers Store Manager
     */
    public static PersistentStoreManager getInstance()
    {
        // Double-checked locking: the unlocked read keeps the common path free of the class lock,
        // and the volatile field makes the fully built instance visible to other threads once it
        // is assigned.
        if (instance == null)
        {
            synchronized (PersistentStoreManager.class)
            {
                // Checked again under the class lock because another thread may have created the
                // instance between the first check and taking the lock; without this second test
                // two instances could be built.
                if (instance == null)
                {
                    instance = new PersistentStoreManager();
                }
            }
        }
        
        // The returned instance has no database helper and no engine until onEngineReady has been
        // called on it.
        return instance;
    }
    
    // -------------------------------------------------------------------------------------------
    // END: Statics
    // BEGIN: Lifecycle
    // -------------------------------------------------------------------------------------------
    
    /** The instance of the ORMLite helper class **/
    /**
     * The {@link PersistentStoreHelper} instance
     */
    public PersistentStoreHelper      databaseHelper     = null;
    /**
     * The engine field
     */
    public Engine                     engine       = null;
    /**
     * Cached answer of isTermsOfUseAccepted; null means it has not been worked out yet. Once set,
     * nothing in this class resets it, so later changes to the stored terms flag are not seen by
     * this instance.
     */
    public Boolean enabled;
    
    // Singleton.
    private PersistentStoreManager ()
    {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void run2 ()
    {
    }

    /**
     * @return
     *      The handle to the underlying database that we are using to store information in
     */
    @Override
    public final PersistentStoreHelper getPersistentStore()
    {
        // Returns whichever helper is current; after importDatabase this is the new helper, so
        // callers should not keep an old reference across an import.
        return this.databaseHelper;
    }

    /**
     * @param apiLevel
     *        The API level to compare with
     * @return True when the device runs apiLevel or a later one
     */
    @Override
    public final boolean isApiLevelAtLeast(int apiLevel)
    {
        // Compares the running device's SDK level with the argument; for example, 21 on a device
        // at level 23 gives true.
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * @return True once onEngineReady has opened the database helper
     */
    @Override
    public final boolean isAvailable()
    {
        // Callers can test this before using methods that dereference databaseHelper, which is
        // null until onEngineReady.
        return this.databaseHelper != null;
    }

    /**
     * Drops the cached usage totals and the cached zero-rated rules and time slots, so that the
     * next reads go to the database.
     */
    @Override
    public final void refresh()
    {
        // The helper is read once into a local, so all three clears below hit the same helper
        // instance.
        PersistentStoreHelper helper = this.databaseHelper;
        // Drops the helper's cached usage totals, the same call savePlanConfig makes; the two
        // zero-rated maps are cleared separately, each under its own lock, because their readers
        // here synchronize on the map itself.
        helper.clearCaches2();
        synchronized (helper.zeroRatedAppRulesByPlan)
        {
            // After this, fetchAllZeroRatedAppRulesForPlanConfig and getTimeSlots reload each
            // plan's list from the database on their next call.
            helper.zeroRatedAppRulesByPlan.clear();
        }
        synchronized (helper.zeroRatedTimeSlotsByPlan)
        {
            helper.zeroRatedTimeSlotsByPlan.clear();
        }
    }

    /**
     * Get this facade ready for live operations
     *
     * @param engine
     *        Handle to the engine that is currently running
     */
    @Override
    public final void onEngineReady(Engine engine)
    {
        // Core
        this.engine = engine;
        // Every other method depends on this helper, so onEngineReady must run first; the database
        // name comes from the engine's service configuration, and the engine kept here also
        // supplies the context for backups, imports and check-ins.
        this.databaseHelper = new PersistentStoreHelper(this.engine.getContext(),
                this.engine.getServiceConfig().getDatabaseName());
    }
    
    /**
     * Utility method to dump the current database to a file
     *
     * @param databaseName Name of the database to dump
     * @param fileName Name of the dump file
     * @return
     *      True if the dump is success, false otherwise
     */
    public final boolean backupDatabase(String databaseName, String fileName) {
        // Initialize
        PersistentStoreHelper dbHelper = this.databaseHelper;
        // The context comes from engine, so this needs onEngineReady to have run.
        Context context = engine.getContext();
        // Backups go to mdm/backup under external storage; the result of mkdirs is not checked, so
        // a directory that cannot be made shows up only as a failed copy.
        File backupDirectory = new File(Environment.getExternalStorageDirectory() + "/mdm/backup");
        backupDirectory.mkdirs();
        File backupFile = new File(backupDirectory, fileName);
        // A null name selects the database this manager is currently using.
        databaseName = (databaseName == null) ? dbHelper.databaseName : databaseName;
        // The live database file is copied byte for byte; the copy result is both logged and
        // returned.
        boolean retValue = AppUtil.copyFile2(PersistentStoreHelper.getDatabaseFile(context, databaseName), backupFile);
        Logger.format("<-- dump(%s)", String.valueOf(retValue));
        
        return retValue;
    }

    /**
     * Copies the database file into the given directory, under the database's own name.
     *
     * @param exportDirectory Directory to copy the database into; made when missing
     * @return
     *      The path of the copy, or null when the copy failed
     */
    public final String exportDatabase(String exportDirectory) {
        PersistentStoreHelper dbHelper = this.databaseHelper;
        File directory = new File(exportDirectory);
        directory.mkdirs();
        // The copy keeps the database's own file name, which is the name importDatabase later
        // looks for in its directory, so an export and a later import of the same directory match.
        File exportFile = new File(directory, dbHelper.databaseName);
        boolean copied = AppUtil.copyFile2(PersistentStoreHelper.getDatabaseFile(engine.getContext(), dbHelper.databaseName), exportFile);
        Logger.format("<--> exportDatabase(%s => %s)", exportFile.getAbsolutePath(), String.valueOf(copied));

        // Null rather than a path signals failure, so callers get a path only when the copy
        // succeeded.
        return copied ? exportFile.getAbsolutePath() : null;
    }

    /**
     * Replaces the database file with the file of the same name in the given directory, then
     * reopens the store on it. The listeners of the old helper move to the new one and are told
     * to reset.
     *
     * @param importDirectory Directory that holds the database file to import
     * @param maxImportAge Oldest acceptable age of that file in milliseconds; 0 or less accepts any
     * @return
     *      True if the file was copied in, false when it is missing, too old or the copy failed
     */
    public final boolean importDatabase(String importDirectory, long maxImportAge) {
        PersistentStoreHelper oldHelper = this.databaseHelper;
        Context context = engine.getContext();
        // The file to import must carry the current database's file name.
        File importFile = new File(importDirectory, oldHelper.databaseName);
        if (!importFile.exists()) {
            Logger.format("<--> importDatabase([%s] does not exist)", importFile.getAbsolutePath());
            return false;
        }
        // Age is measured from the file's last-modified time: with maxImportAge 86,400,000 (one
        // day), a file modified 90,000,000 ms ago is rejected, while 0 or a negative value skips
        // the check.
        if (maxImportAge > 0 && System.currentTimeMillis() - importFile.lastModified() > maxImportAge) {
            Logger.format("<--> importDatabase([%s] is older than %d ms)", importFile.getAbsolutePath(), maxImportAge);
            return false;
        }

        // The old helper is closed before its file is overwritten; a stale journal would be
        // replayed onto the new file, so it is removed.
        File databaseFile = PersistentStoreHelper.getDatabaseFile(context, oldHelper.databaseName);
        oldHelper.close();
        File journalFile = new File(databaseFile.getAbsolutePath() + "-journal");
        if (journalFile.exists()) {
            journalFile.delete();
        }
        // The helper is rebuilt below whatever the copy result, so the store is reopened on
        // whatever file is now in place even when copying failed.
        boolean copied = AppUtil.copyFile2(importFile, databaseFile);

        // A new helper on the same name starts with fresh DAOs and empty caches for the imported
        // file.
        PersistentStoreHelper newHelper = new PersistentStoreHelper(context, oldHelper.databaseName);
        // The old list is locked while its contents are copied, so the new helper starts with the
        // same listeners.
        synchronized (oldHelper.listeners) {
            newHelper.listeners.addAll(oldHelper.listeners);
        }
        // From this assignment on, every method of this manager works on the new helper.
        this.databaseHelper = newHelper;
        // Rollover values cached from the old file are dropped so they are not reused against the
        // imported data.
        DataRolloverUtil.clearCache();
        // Runs after the swap, so listeners that reload in response already read from the new
        // helper.
        newHelper.resetListeners();
        Logger.format("<--> importDatabase(%s => %s)", importFile.getAbsolutePath(), String.valueOf(copied));

        return copied;
    }

    /**
     * Runs the import task in the background.
     */
    public final void executeBackgroundTask() {
      // The import task is an inner class of the LegacyImportHelper singleton, so it is created
      // through that instance and started with the engine's context.
      LegacyImportHelper importHelper = LegacyImportHelper.getInstance();
      Context context = engine.getContext();
      importHelper.new ImportTask().execute(context);
    }

    // ==========================================================
    // Listening
    // ==========================================================

    /**
     * Allow some other component to listen to us
     * @param service
     *        The service to stimulate
     */
    @Override
    public final void attachPersistentStore(PersistentStoreListener service)
    {
        // Listeners live in the current helper's list; importDatabase carries them over when it
        // replaces the helper.
        this.databaseHelper.listeners.register(service);
    }

    /**
     * Remove a listener to Pers Store changes
     * @param service
     *        The service to forget what it hears
     */
    @Override
    public final void detachPersistentStore(PersistentStoreListener service)
    {
        this.databaseHelper.listeners.unregister(service);
    }

    // ==========================================================
    // Collapsing
    // ==========================================================

    /**
     * Starts the collapsing task unless collapsing is already under way.
     */
    public final void performAsyncCollapsing() {
      // A new CollapseTask is started, with this manager as its argument, only when UsageTrimmer
      // reports no collapse in progress; otherwise the call only logs.
      TrimScheduler scheduler = TrimScheduler.getInstance();
      Logger.format("--> performAsyncCollapsing");
      if (!UsageTrimmer.isCollapseRunning()) {
          scheduler.new CollapseTask().execute(this);
      }
    }

    public static void resetCollapsing() {
      // Static, so it needs no manager instance; it asks the trim scheduler to stop trimming.
      TrimScheduler.getInstance().stopTrimming();
    }

    /**
     * @param network
     *            Mobile Network to create.
     */
    @Override
    public final boolean addNetwork(final MobileNetwork network) {
        // create returns the number of rows inserted; anything other than 1, including the 0 left
        // when an SQLException was caught, makes the result false.
        int rowCount = 0;
        try {
            Dao<MobileNetwork, Integer> dao = this.databaseHelper.getMobileNetworkDao();
            rowCount = dao.create(network);
            Logger.format("<--> createMobileNetwork(%s)", network.toString());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> createMobileNetwork(error [%s])", e.getMessage()));
        }

        if (rowCount == 1) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public final boolean updateNetwork(MobileNetwork network) {
        // Update is matched by id; a network whose id has no stored row updates 0 rows and gives
        // false.
        int rowCount = 0;
        try {
            final Dao<MobileNetwork, Integer> dao = this.databaseHelper.getMobileNetworkDao();
            rowCount = dao.update(network);
            Logger.format("<--> updateMobileNetwork(%s)", network.toString());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> updateMobileNetwork(error [%s])", e.getMessage()));
        }

        if (rowCount == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean removeNetwork(MobileNetwork network) {
        int rowCount = 0;
        try {
            final Dao<MobileNetwork, Integer> dao = this.databaseHelper.getMobileNetworkDao();
            // Delete is by id, so a network with no stored row deletes 0 rows and returns false.
            rowCount = dao.delete(network);
            Logger.format("<--> deleteMobileNetwork(%s)", network.toString());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> deleteMobileNetwork(error [%s])", e.getMessage()));
        }

        return rowCount == 1;
    }

    @Override
    public final MobileNetwork getNetwork(String mcc, String mnc) {
        MobileNetwork network = null;

        try {
            final Dao<MobileNetwork, Integer> dao = this.databaseHelper.getMobileNetworkDao();
            QueryBuilder<MobileNetwork, Integer> query = dao.queryBuilder();
            Where<MobileNetwork, Integer> queryBuilder = query.where();
            // Both mcc and mnc must match exactly; if several rows match, queryForFirst returns
            // only one of them.
            queryBuilder.and(queryBuilder.eq("mcc", mcc), queryBuilder.eq("mnc", mnc));
            network = query.queryForFirst();
            Logger.format("<--> fetchMobileNetwork(%s,%s => [%s])", mcc, mnc,
                    (network == null) ? "null" : network.toString());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchMobileNetwork(error [%s])", e.getMessage()));
        }

        return network;
    }

    @Override
    public final List<MobileNetwork> getAllNetworks() {
        List<MobileNetwork> retValue = new ArrayList<MobileNetwork>();

        try {
            final Dao<MobileNetwork, Integer> dao = this.databaseHelper.getMobileNetworkDao();
            // queryForAll replaces the empty default, so after a failure the caller still gets an
            // empty list rather than null.
            retValue = dao.queryForAll();
            Logger.format("<--> fetchAllMobileNetworks(=> [%d])", retValue.size());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAllMobileNetworks(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * Utility method to extract data for a give time range to a file
     *
     * @param startTime
     *        Start of the date range
     * @param endTime
     *        End of the date range
     */
    public static String extractDatabase(final long startTime, final long endTime) {
        // Initialize
        String filePath = "";

        // Copy the database to the give file name
        final File extractDbFile = prepareDatabaseExtract(startTime, endTime);
        // An empty string, not null, tells the caller that no extract was produced.
        if (extractDbFile == null) return "";

        // Compress the database
        final File outputFile = new File(Environment.getExternalStorageDirectory() + "/mdm/backup/extract.db.zlib");
        // The pruned copy is compressed to the same fixed path in the backup directory on every
        // call.
        if (AppUtil.copyFileCompressed2(extractDbFile, outputFile)) {
            filePath = outputFile.getAbsolutePath();
        } else {
            Logger.format("    [%s] does not exist", outputFile.getAbsolutePath());
        }

        // Delete the original file
        if (extractDbFile.exists()) {
            // Delete the journal file
            File journalFile = new File(extractDbFile.getAbsolutePath() + "-journal");
            // The uncompressed copy and any journal beside it are removed whether or not
            // compression succeeded, so only the compressed file is left.
            if (journalFile.exists()) {
                journalFile.delete();
            }

            extractDbFile.delete();
        }

        return filePath;
    }

    /**
     * Utility method to prepare database extract to a file
     *
     * @param startTime
     *        Start of the date range
     * @param endTime
     *        End of the date range
     */
    private static File prepareDatabaseExtract(final long startTime, final long endTime) {
        // Initialize
        final String fileName = "database_extract_" + startTime + "_" + endTime + ".db";
        SQLiteDatabase database = null;

        // Copy the database to the give file name
        if (PersistentStoreManager.getInstance().backupDatabase(null, fileName)) {
            File databaseFile = null;
            boolean failed = false;
            try {
                Logger.format("Opening original database file [%s]", fileName);
                databaseFile = new File(Environment.getExternalStorageDirectory() + "/mdm/backup/" + fileName);
                // Opened read-write because the copy is pruned in place; the live database is not
                // touched.
                database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

                // Remove unneeded tables for the database
                database.execSQL("DROP TABLE upgrade_mapping");
                // Each DROP TABLE has no IF EXISTS, so a missing table throws and the whole
                // extract fails; the usage delete that follows keeps rows with startTime <=
                // timestamp <= endTime, both ends inclusive.
                database.execSQL("DROP TABLE triggered_alert");
                database.execSQL("DROP TABLE carrier");

                // Remove unneeded entries from usage table
                database.execSQL("DELETE FROM usage WHERE timestamp < " + startTime + " OR timestamp > " + endTime);
            } catch (final Exception e) {
                Logger.error(PersistentStoreManager.class.getSimpleName(),
                        Logger.format("    Failed to open database. Error [%s]", e.getMessage()));
                // Any failure in opening or pruning marks the extract as failed.
                failed = true;
            } finally {
                // Closed in finally so the copy is no longer held open when it may be deleted just
                // below.
                if (database != null) {
                    database.close();
                }
            }

            // A failed extract deletes the partial copy, so no half-pruned database is left in the
            // backup directory.
            if (failed) {
                if (databaseFile != null) {
                    databaseFile.delete();
                }
                return null;
            }
            return databaseFile;
        }

        return null;
    }

    @Override
    public final boolean saveSubscriber(final MobileSubscriber subscriber,
            final boolean includePlans) {
        try {
            // The subscriber insert and the optional plan fetch share one transaction, so an
            // exception in either rolls back the insert as well.
            return TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            // Insert the mobile subscriber
                            PersistentStoreManager.this.databaseHelper.getMobileSubscriberDao().create(subscriber);

                            // Check if we need to fetch the plans as well
                            if (includePlans) {
                                // The list returned here is not kept; the caller only gets true or
                                // false.
                                PersistentStoreManager.this.getPlanConfigs(subscriber);
                            }

                            // True means the callable finished without throwing; the row count of
                            // create is not checked.
                            return true;
                        }
                    }

            );
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> createMobileSubscriber(error [%s])", e.getMessage()));
        }

        // Reached only after a caught SQLException, by which time the transaction has been rolled
        // back.
        return false;
    }

    @Override
    public final boolean updateSubscriber(MobileSubscriber subscriber) {

        int rowCount = 0;
        try {
            final Dao<MobileSubscriber, Integer> dao = this.databaseHelper.getMobileSubscriberDao();
            // Update is matched by the subscriber's id.
            rowCount = dao.update(subscriber);
            Logger.format("<--> updateMobileSubscriber(%s)", subscriber.toString());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> updateMobileSubscriber(error [%s])", e.getMessage()));
        }

        if (rowCount == 1) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public final boolean removeSubscriber(MobileSubscriber subscriber) {
        int rowCount = 0;
        try {
            final Dao<MobileSubscriber, Integer> dao = this.databaseHelper.getMobileSubscriberDao();
            // Delete is by id; 0 rows deleted, or an error, gives false.
            rowCount = dao.delete(subscriber);
            Logger.format("<--> deleteMobileSubscriber(%s)", subscriber.toString());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> deleteMobileSubscriber(error [%s])", e.getMessage()));
        }

        return rowCount == 1;
    }

    @Override
    public final List<MobileSubscriber> getAllSubscribers() {
        List<MobileSubscriber> retValue = new ArrayList<MobileSubscriber>();

        try {
            final Dao<MobileSubscriber, Integer> dao = this.databaseHelper.getMobileSubscriberDao();
            retValue = dao.queryForAll();
            Logger.format("<--> fetchAllMobileSubscribers(=> [%d])", retValue.size());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAllMobileSubscribers(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    @Override
    public final MobileSubscriber getSubscriberByImsi(String hashedIMSI) {
        MobileSubscriber subscriber = null;

        try {
            final Dao<MobileSubscriber, Integer> dao = this.databaseHelper.getMobileSubscriberDao();
            QueryBuilder<MobileSubscriber, Integer> query = dao.queryBuilder();
            Where<MobileSubscriber, Integer> queryBuilder = query.where();
            // The value is compared exactly as given, so callers must pass the same hashed form
            // that was stored.
            queryBuilder.eq("hashed_imsi", hashedIMSI);

            subscriber = query.queryForFirst();
            Logger.format("<--> fetchMobileSubscriber(%s => [%s])", hashedIMSI,
                    (subscriber == null) ? "null" : subscriber.toString());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchMobileSubscriber(error [%s])", e.getMessage()));
        }

        return subscriber;
    }

    /**
     * @param planConfig
     *            The handle the config to create
     * @return True means success.
     */
    @Override
    public final boolean createPlanConfig(final PlanConfig planConfig) {
        boolean retValue = false;

        // Update the database.
        try {
            final Dao<PlanConfig, Integer> planConfigDao = this.databaseHelper.getPlanConfigDao();
            // create writes the generated id back into planConfig, so the listeners notified below
            // see the stored id.
            final int rowCount = planConfigDao.create(planConfig);
            retValue = rowCount == 1;
            // Listeners are notified whatever the row count; only an SQLException skips the
            // notification.
            Logger.format("<--> createPlanConfig(%s)", planConfig.toString());

            // Notify all listeners
            this.databaseHelper.notifyPlanConfigChanged(planConfig);
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> createPlanConfig(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param planConfig
     *            The handle the config to save
     * @return True means success.
     */
    @Override
    public final boolean savePlanConfig(final PlanConfig planConfig) {
        boolean retValue = false;

        // Update the database.
        try {
            final Dao<PlanConfig, Integer> planConfigDao = this.databaseHelper.getPlanConfigDao();
            // Update is matched by id; a config with no stored row changes nothing and gives
            // false.
            final int rowCount = planConfigDao.update(planConfig);
            retValue = rowCount == 1;
            Logger.format("<--> updatePlanConfig(%s)", planConfig.toString());

            // Clear the cache of the plans
            DataRolloverUtil.clearCache();
            // Both the rollover cache and the helper's usage totals are dropped before listeners
            // run, so anything they recompute in response is read from the database with the new
            // plan settings.
            this.databaseHelper.clearCaches2();

            // Notify all listeners
            this.databaseHelper.notifyPlanConfigChanged(planConfig);
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> updatePlanConfig(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param planConfig
     *            The handle the config to delete
     * @return True means success.
     */
    @Override
    public final boolean removePlanConfig(final PlanConfig planConfig) {
        boolean retValue = false;

        try {
            final Dao<PlanConfig, Integer> planConfigDao = this.databaseHelper.getPlanConfigDao();
            // Only the plan_config row is deleted by this method; it removes no alert rules,
            // zero-rated rules or usage rows itself.
            final int rowCount = planConfigDao.delete(planConfig);
            retValue = rowCount == 1;
            Logger.format("<--> deletePlanConfig(%s)", planConfig.toString());

            // As for an update, the plan caches are cleared before listeners are notified.
            DataRolloverUtil.clearCache();
            this.databaseHelper.clearCaches2();

            // Notify all listeners
            this.databaseHelper.notifyPlanConfigChanged(planConfig);
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> deletePlanConfig(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @return A collection of all the configs in the persistent store.
     */
    @Override
    public final List<PlanConfig> getAllPlanConfigs() {
        List<PlanConfig> retValue = new ArrayList<PlanConfig>();

        try {
            final Dao<PlanConfig, Integer> dao = this.databaseHelper.getPlanConfigDao();
            retValue = dao.queryForAll();
            Logger.format("<--> fetchAllPlans(=> [%d])", retValue.size());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAllPlans(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param subscriber
     *            The handle to the mobile subscriber object to fetch plans for
     * @return A collection of all the plan configs for a particular subscriber
     */
    @Override
    public final List<PlanConfig> getPlanConfigs(final MobileSubscriber subscriber) {
        List<PlanConfig> retValue = new ArrayList<PlanConfig>();

        try {
            // FetchPlansCallable runs inside one transaction; its list replaces the empty default,
            // which is what the caller gets if the transaction throws.
            retValue = TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
                    new FetchPlansCallable(this, subscriber));
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchPlansForMobileSubscriber(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param planConfig
     *            The handle to the plan config that we want to check is currently active in the
     *            persistent store
     * @return True means yes, False o.w
     */
    @Override
    public final boolean isPlanConfigActive(PlanConfig planConfig) {
        PlanConfig retValue = null;

        try {
            final Dao<PlanConfig, Integer> dao = this.databaseHelper.getPlanConfigDao();
            QueryBuilder<PlanConfig, Integer> queryBuilder = dao.queryBuilder();
            final Where<PlanConfig, Integer> where = queryBuilder.where();
            where.eq("id", planConfig.getId());
            // Only the existence of a row with the same id is checked; the stored fields are not
            // compared with those of planConfig.
            retValue = queryBuilder.queryForFirst();
            Logger.format("<--> checkForPlanConfigExistence(%d => [%s])", planConfig.getId(),
                    String.valueOf(retValue != null));
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> checkForPlanConfigExistence(error [%s])", e.getMessage()));
        }

        return (retValue != null);
    }

    /**
     * @param alertRule
     *            The handle to the new AlertRule
     * @return True if it created the row successfully otherwise false
     */
    @Override
    public final boolean createAlertRule(final AlertRule alertRule) {
        boolean retValue = false;

        try {
            final Dao<AlertRule, Integer> dao = this.databaseHelper.getAlertRuleDao();
            // create returns rows inserted; the result is true only for exactly 1.
            final int rowCount = dao.create(alertRule);
            retValue = rowCount == 1;
            Logger.format("<--> createAlertRule(%s)", alertRule.toString());

            // Notify all listeners
            this.databaseHelper.notifyAlertRuleChanged(alertRule);
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> createAlertRule(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param alertRule
     *            The handle to the AlertRule to update
     * @return True if it updated the row successfully otherwise false
     */
    @Override
    public final boolean updateAlertRule(final AlertRule alertRule) {
        boolean retValue = false;

        try {
            final Dao<AlertRule, Integer> dao = this.databaseHelper.getAlertRuleDao();
            // Update is matched by id; listeners hear of the change even when no row was updated.
            final int rowCount = dao.update(alertRule);
            retValue = rowCount == 1;
            Logger.format("<--> updateAlertRule(%s)", alertRule.toString());

            // Notify all listeners
            this.databaseHelper.notifyAlertRuleChanged(alertRule);
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> updateAlertRule(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param alertRule
     *            The handle to the AlertRule to delete
     * @return True if it deleted the row successfully otherwise false
     */
    @Override
    public final boolean deleteAlertRule(final AlertRule alertRule) {
        try {
            // Triggered alerts are deleted before the rule inside one transaction, so an exception
            // rolls both back and no alert is left pointing at a removed rule.
            return TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
                    new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            // Delete all triggered alerts
                            final Dao<TriggeredAlert, Integer> alertDao = PersistentStoreManager.this.databaseHelper
                                    .getTriggeredAlertDao();
                            final DeleteBuilder<TriggeredAlert, Integer> deleteBuilder = alertDao
                                    .deleteBuilder();
                            // eq with the rule object compares the alert_rule_id column with the
                            // rule's id.
                            deleteBuilder.where().eq("alert_rule_id", alertRule);
                            final int alertsDeleted = deleteBuilder.delete();

                            // Delete the rule
                            final Dao<AlertRule, Integer> ruleDao = PersistentStoreManager.this.databaseHelper
                                    .getAlertRuleDao();
                            final int ruleDeleted = ruleDao.delete(alertRule);

                            // Log
                            Logger.format(
                                    "<--> deleteAlertRule(Id [%d] => TriggeredAlerts [%d], Rule [%d])",
                                    alertRule.getId(), alertsDeleted, ruleDeleted);

                            // Notify all listeners
                            PersistentStoreManager.this.databaseHelper.notifyAlertRuleChanged(alertRule);

                            // The number of triggered alerts removed does not affect the result;
                            // only the rule's own row count does.
                            return ruleDeleted == 1;
                        }

                    }

            );
        } catch (final SQLException e) {
            Logger.error(PersistentStoreManager.class.getSimpleName(),
                    Logger.format("<--> deleteAlertRule(Id [%d], Error [%s])", alertRule.getId(),
                            e.getMessage()));
            // Listeners are not notified when the transaction fails, because the notification sits
            // inside the rolled-back callable.
            return false;
        }
    }

    /**
     * @param mobileSubscriber
     *            The handle to the mobileSubscriber
     * @return The alertRules under the specified mobileSubscriber
     */
    @Override
    public final List<AlertRule> fetchAlertRulesForMobileSubscriber2(
            final MobileSubscriber mobileSubscriber) {
        List<AlertRule> retValue = new ArrayList<AlertRule>();

        try {
            final Dao<AlertRule, Integer> dao = this.databaseHelper.getAlertRuleDao();
            QueryBuilder<AlertRule, Integer> queryRule = dao.queryBuilder();
            final Dao<PlanConfig, Integer> daoPlan = this.databaseHelper.getPlanConfigDao();
            QueryBuilder<PlanConfig, Integer> queryPlan = daoPlan.queryBuilder();
            final Where<PlanConfig, Integer> whereQueryPlan = queryPlan.where();
            // in() with a single subscriber matches its id; joining the rule query to this plan
            // query keeps only rules of that subscriber's plans.
            whereQueryPlan.in("mobile_subscriber_id", mobileSubscriber);
            retValue = queryRule.join(queryPlan).query();
            Logger.format("<--> fetchAlertRulesForMobileSubscriber(%d => [%d])",
                    mobileSubscriber.getId(), retValue.size());
        } catch (SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAlertRulesForMobileSubscriber(error [%s])",
                            e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param planConfig
     *            The handle to the planConfig
     * @return The alertRules under the specified planConfig
     */
    @Override
    public final List<AlertRule> fetchAlertRulesForPlanConfig2(final PlanConfig planConfig) {
        List<AlertRule> retValue = new ArrayList<AlertRule>();

        try {
            final Dao<AlertRule, Integer> dao = this.databaseHelper.getAlertRuleDao();
            QueryBuilder<AlertRule, Integer> query = dao.queryBuilder();
            final Where<AlertRule, Integer> queryBuilder = query.where();
            // eq with the PlanConfig compares plan_config_id with the config's id.
            queryBuilder.eq("plan_config_id", planConfig);
            retValue = query.query();
            Logger.format("<--> fetchAlertRulesForPlanConfig(%d => [%d])",
                    planConfig.getId(), retValue.size());
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAlertRulesForPlanConfig(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param planConfig
     *            The handle to the planConfig
     * @param name
     *            The name of the rule specified
     * @return The alertRule with a given name, under the specified planConfig
     */
    @Override
    public final AlertRule findAlertRule(final PlanConfig planConfig,
            final String name) {
        AlertRule retValue = null;

        try {
            final Dao<AlertRule, Integer> dao = this.databaseHelper.getAlertRuleDao();
            QueryBuilder<AlertRule, Integer> query = dao.queryBuilder();
            final Where<AlertRule, Integer> queryBuilder = query.where();
            // Both the plan and the exact rule name must match; queryForFirst returns one row even
            // if the pair is stored twice.
            queryBuilder.and(queryBuilder.eq("plan_config_id", planConfig),
                    queryBuilder.eq("name", name));
            retValue = query.queryForFirst();
            Logger.format("<--> fetchAlertRuleForPlanConfigByName(%d,%s => [%s])",
                    planConfig.getId(), name, (retValue == null) ? "null" : retValue.toString());
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAlertRulesForPlanConfig(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param triggeredAlert
     *            The handle to the new TriggeredAlert
     * @return True if it created the row successfully otherwise false
     */
    @Override
    public final boolean saveTriggeredAlert(final TriggeredAlert triggeredAlert) {
        boolean retValue = false;

        try {
            final Dao<TriggeredAlert, Integer> dao = this.databaseHelper.getTriggeredAlertDao();
            final int rowCount = dao.create(triggeredAlert);
            // True only when exactly one row was inserted; listeners are notified in either case
            // unless create throws.
            retValue = rowCount == 1;
            Logger.format("<--> createTriggeredAlert(%s)", triggeredAlert.toString());

            // Notify all listeners
            this.databaseHelper.notifyTriggeredAlertChanged(triggeredAlert);
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> createTriggeredAlert(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param triggeredAlert
     *            The handle to the TriggeredAlert to update
     * @return True if it updated the row successfully otherwise false
     */
    @Override
    public final boolean updateTriggeredAlert(final TriggeredAlert triggeredAlert) {
        boolean retValue = false;

        try {
            final Dao<TriggeredAlert, Integer> dao = this.databaseHelper.getTriggeredAlertDao();
            final int rowCount = dao.update(triggeredAlert);
            // Update is matched by id; listeners are notified even when no row changed.
            retValue = rowCount == 1;
            Logger.format("<--> updateTriggeredAlert(%s)", triggeredAlert.toString());

            // Notify all listeners
            this.databaseHelper.notifyTriggeredAlertChanged(triggeredAlert);
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> updateTriggeredAlert(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param triggeredAlert
     *            The handle to the TriggeredAlert
     * @return True if it was removed from the persistent store otherwise false
     */
    @Override
    public final boolean removeTriggeredAlert(final TriggeredAlert triggeredAlert) {
        boolean retValue = false;

        try {
            final Dao<TriggeredAlert, Integer> dao = this.databaseHelper.getTriggeredAlertDao();
            // Unlike create and update, deletion sends no notification to listeners.
            final int rowCount = dao.delete(triggeredAlert);
            retValue = rowCount == 1;
            Logger.format("<--> deleteTriggeredAlert(%s)", triggeredAlert.toString());
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> deleteTriggeredAlert(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param alertRule
     *            The handle to the parent of the TriggeredAlerts
     * @param startTime
     *            The start time of the date range to fetch TriggeredAlerts for
     * @param endTime
     *            The end time of the date range to fetch TriggeredAlerts for
     * @return A collection of TriggeredAlerts for the given rule in the specified date range. List
     *         will be empty if no TriggeredAlerts found
     */
    @Override
    public final List<TriggeredAlert> getTriggeredAlertsForRule(final AlertRule alertRule,
            final long startTime, final long endTime) {
        List<TriggeredAlert> retValue = new ArrayList<TriggeredAlert>();

        try {
            final Dao<TriggeredAlert, Integer> dao = this.databaseHelper.getTriggeredAlertDao();
            QueryBuilder<TriggeredAlert, Integer> query = dao.queryBuilder();
            final Where<TriggeredAlert, Integer> queryBuilder = query.where();
            // The range is half-open, start inclusive and end exclusive: an alert stamped exactly
            // at endTime belongs to the next range.
            queryBuilder.and(queryBuilder.eq("alert_rule_id", alertRule),
                    queryBuilder.ge("timestamp", new Date(startTime)),
                    queryBuilder.lt("timestamp", new Date(endTime)));
            retValue = query.query();
            Logger.format(
                    "<--> fetchTriggeredAlertsForAlertRuleByDateRange(%d,%d,%d => [%d])",
                    alertRule.getId(), startTime, endTime, retValue.size());
        } catch (final SQLException e) {
            Logger.error(
                    getClass().getSimpleName(),
                    Logger.format("<--> fetchTriggeredAlertsForAlertRuleByDateRange(error [%s])",
                            e.getMessage()));
        }

        return retValue;
    }

    /**
     * @return A collection of all unacknowledged TriggeredAlerts. List will be empty if no
     *         TriggeredAlerts found
     */
    @Override
    public final List<TriggeredAlert> getAllTriggeredAlerts() {
        List<TriggeredAlert> retValue = new ArrayList<TriggeredAlert>();

        try {
            final Dao<TriggeredAlert, Integer> dao = this.databaseHelper.getTriggeredAlertDao();
            QueryBuilder<TriggeredAlert, Integer> query = dao.queryBuilder();
            // Only alerts whose acknowledged flag is false are returned.
            query.where().eq("acknowledged", false);
            retValue = query.query();
            Logger.format("<--> fetchAllUnacknowledgedTriggeredAlerts([%d])", retValue.size());
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(), Logger.format(
                    "<--> fetchAllUnacknowledgedTriggeredAlerts(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param app
     *            The handle to the new App
     * @return True if it created the row successfully otherwise false
     */
    public final boolean createApp2(final App app) {
        boolean retValue = false;

        try {
            final Dao<App, Integer> dao = this.databaseHelper.getAppDao();
            // create returns rows inserted; only the outcome is logged, not the app itself.
            int rowCount = dao.create(app);
            retValue = rowCount == 1;
            Logger.format("<--> createApp(%s)", String.valueOf(retValue));
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> createApp(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param app
     *            The handle to the App to save
     * @return True if it updated the row successfully otherwise false
     */
    @Override
    public final boolean saveApp(final App app) {
        boolean retValue = false;

        try {
            final Dao<App, Integer> dao = this.databaseHelper.getAppDao();
            // Update is matched by the app's id.
            int rowCount = dao.update(app);
            retValue = rowCount == 1;
            Logger.format("<--> updateApp(%s)", app.toString());
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> updateApp(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @param packageName
     *            The package name of the App to fetch
     * @return The App for the specified package name otherwise null
     */
    @Override
    public final App getApp(final String packageName) {
        App retValue = null;

        try {
            final Dao<App, Integer> dao = this.databaseHelper.getAppDao();
            QueryBuilder<App, Integer> query = dao.queryBuilder();
            Where<App, Integer> where = query.where();
            where.eq("package_name", packageName);
            // The package name must match exactly; the result is null when none is stored or the
            // query fails.
            retValue = query.queryForFirst();
            Logger.format("<--> fetchAppByPackageName(%s)", (retValue == null) ? "null" : retValue.toString());
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAppByPackageName(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @return The All Apps in the persistent store
     */
    @Override
    public final List<App> getAllApps() {
        List<App> retValue = new ArrayList<App>();

        try {
            // Any exception, not only SQLException, leaves the empty default in place.
            retValue = this.databaseHelper.getAppDao().queryForAll();
            Logger.format("<--> fetchAllApps(%d)", retValue.size());
        } catch (final Exception e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAllApps(error [%s])", e.getMessage()));
        }

        return retValue;
    }

    /**
     * @return The All Reportable Apps Sorted by Package Name in the persistent store
     */
    @Override
    public final List<App> getInstalledApps() {
        final List<App> retValue = new ArrayList<App>();

        try {
            final Dao<App, Integer> appDao = this.databaseHelper.getAppDao();

            // Joins each app to its versions and keeps versions whose market_type is 1 to 4; GROUP
            // BY av.app_id gives one row per app, so an app with several such versions appears
            // once, in package-name order.
            String query = "SELECT a.package_name, av.app_id " +
                    "FROM app_version av, app a " +
                    "WHERE a.id = av.app_id " +
                    "AND av.market_type > 0 " +
                    "AND av.market_type < 5 " +
                    "GROUP BY av.app_id " +
                    "ORDER BY a.package_name;";

            RawRowMapper<App> rowMapper = new RawRowMapper<App>() {
                @Override
                public App mapRow(final String[] columnNames, final String[] resultColumns) throws SQLException {
                    // Only column 1, the app id, is used; every row costs one more queryForId
                    // call.
                    return appDao.queryForId(Integer.valueOf(resultColumns[1]));
                }
            };

            retValue.addAll(appDao.queryRaw(query, rowMapper).getResults());
            Logger.format("<--> fetchAllReportableAppsSortedByPackageName([%d])", retValue.size());
        } catch (final Exception e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> fetchAllReportableAppsSortedByPackageName(error [%s])",
                            e.getMessage()));
        }

        return retValue;
    }

    // -------------------------------------------------------------------------------------------
    

    

    @Override
    public final boolean saveVersion(AppVersion version) {
        boolean result = false;
        try {
            // True only when exactly one row was inserted.
            result = this.databaseHelper.getAppVersionDao().create(version) == 1;
            Logger.format("<--> createAppVersion(%s)", version.toString());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format("<--> createAppVersion(error [%s])",
                            e.getMessage()));
        }
        return result;
    }

    @Override
    public final List<AppVersion> getAllVersions() {
        List<AppVersion> result;
        try {
            result = this.databaseHelper.getAppVersionDao().queryForAll();
            Logger.format("<--> fetchAllAppVersions(%d)",
                           result.size());
        } catch (Exception e) {
            // Any exception, not only SQLException, yields an empty list.
            result = new ArrayList<AppVersion>();
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format("<--> fetchAllAppVersions(error [%s])",
                            e.getMessage()));
        }

        return result;
    }

    @Override
    public final List<AppVersion> getActiveVersions() {
        List<AppVersion> result = new ArrayList<AppVersion>();

        try {
            final Dao<AppVersion, Integer> dao =
                    this.databaseHelper.getAppVersionDao();
            // Keeps one representative, the lowest id, for each distinct combination of version
            // string, app, locale, market type and installer package: rows 4 and 9 with equal
            // values in all five columns yield only version 4.
            result.addAll(dao
                    .queryRaw(
                            "SELECT MIN(id) FROM app_version GROUP BY version_string, app_id, locale, market_type, installer_package",
                            new RawRowMapper<AppVersion>() {

                                @Override
                                public AppVersion mapRow(String[] aColumns,
                                        String[] aResults)
                                        throws SQLException {
                                    // Each MIN(id) value is turned into a full AppVersion with one
                                    // extra query per row.
                                    return dao.queryForId(Integer
                                            .valueOf(aResults[0]));
                                }
                            }).getResults());

            Logger.format("<--> fetchAllDistinctAppVersions([%d])",
                           result.size());
        } catch (Exception e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format(
                            "<--> fetchAllDistinctAppVersions(error [%s])",
                            e.getMessage()));
        }

        return result;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public final List<AppVersion> getVersionsBetween(Date aFrom, Date aTo) {
        List<AppVersion> result;

        try {
            // select a.* from app_version a where a.id in (select distinct
            // app_version_id from usage) or a.id in (select distinct app_version_id from
            // app_installation_event)

            QueryBuilder<AppVersion, Integer> appVersionQueryBuilder = this.databaseHelper.getAppVersionDao()
                    .queryBuilder();

            // Both subqueries select only distinct app_version_id values and feed the IN clauses
            // below.
            QueryBuilder<Usage, Integer> usageQueryBuilder = this.databaseHelper.getUsageDao().queryBuilder();
            QueryBuilder<AppInstallationEvent, Integer> appInstallationEventQueryBuilder = this.databaseHelper
                    .getAppInstallationEventDao().queryBuilder();

            usageQueryBuilder.selectColumns(Arrays.asList("app_version_id"));
            usageQueryBuilder.distinct();

            // Both dates are needed for a range; if either is null, usage at any time counts.
            if (aFrom != null && aTo != null) {
                Where<Usage, Integer> usageQueryBuilderWhere = usageQueryBuilder.where();

                usageQueryBuilderWhere.and(usageQueryBuilderWhere.ge("timestamp", aFrom),
                        usageQueryBuilderWhere.lt("timestamp", aTo));
            }

            // Installation events are not filtered by date, so a version with any install event is
            // always included.
            appInstallationEventQueryBuilder.selectColumns(Arrays.asList("app_version_id"));
            appInstallationEventQueryBuilder.distinct();

            final Where<AppVersion, Integer> appVersionQueryBuilderWhere = appVersionQueryBuilder.where();
            // A version qualifies when it appears in either subquery.
            appVersionQueryBuilderWhere.or(
                    appVersionQueryBuilderWhere.in("id", usageQueryBuilder), appVersionQueryBuilderWhere.in(
                            "id", appInstallationEventQueryBuilder));

            result = appVersionQueryBuilder.query();

            Logger.format("<--> fetchAllAppVersions(%d)", result.size());
        } catch (Exception e) {
            result = new ArrayList<AppVersion>();
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllAppVersions(error [%s])", e.getMessage()));
        }

        return result;
    }

    @Override
    public final List<AppVersion> getInactiveVersions() {
        List<AppVersion> result = new ArrayList<AppVersion>();

        try {
            long maxInstallationTime = System.currentTimeMillis();
            // For each app, the inner query finds the version string of the app's latest
            // installation event before now; the outer query keeps the lowest-id version row with
            // that string, and GROUP BY 1 (the first column, app_id) gives one row per app. An app
            // with no installation event is left out.
            final String sqlQueryFetchLatestVersionOfAllApps = StringFormatUtil.format("SELECT av.app_id, MIN(av.id) FROM app_version av WHERE av.version_string = (SELECT av2.version_string FROM app_version av2, app_installation_event e WHERE av2.app_id = av.app_id AND e.app_version_id = av2.id AND e.timestamp < %d ORDER BY timestamp DESC LIMIT 1) GROUP BY 1", maxInstallationTime);
                                                                                
            final Dao<AppVersion, Integer> dao = this.databaseHelper.getAppVersionDao();
            
            result.addAll(dao.queryRaw(sqlQueryFetchLatestVersionOfAllApps,
                                       new RawRowMapper<AppVersion>()
                                       {
                                           @Override
                                           public AppVersion mapRow(String[] aColumnNames, String[] aResultColumns) throws SQLException
                                           {
                                               // Column 1 is MIN(av.id); column 0, the app id, is
                                               // not used.
                                               return dao.queryForId(Integer.valueOf(aResultColumns[1]));
                                           }
                                       }).getResults());
            
            Logger.format("<--> fetchLatestVersionsForAllApps([%d])",
                           result.size());
        } catch (Exception e) {
            Logger.error("PersistentStoreManager",
                         Logger.format("<--> fetchLatestVersionsForAllApps(error [%s])", e.getMessage()));
        }

        return result;
    }

    /**
     * Retrieves the first AppVersion found for the app with the given package name.
     *
     * @param aPackageName name of package to search for
     * @return the retrieved app version or null if it wasn't found
     */
    public final AppVersion getAppVersion(String aPackageName) {
        AppVersion result = null;

        try {
            // The ? placeholder is bound to aPackageName by queryRaw, so the name needs no
            // quoting.
            final String sqlString =
                    "SELECT av.id FROM app_version AS av JOIN app ON av.app_id = app.id WHERE app.package_name = ?";

            final Dao<AppVersion, Integer> dao = this.databaseHelper.getAppVersionDao();
            // getFirstResult keeps only the first row; with several versions of the app, which
            // comes first is left to SQLite since the query has no ORDER BY.
            result = dao.queryRaw(
                    sqlString,
                    new RawRowMapper<AppVersion>() {
                        @Override
                        public AppVersion mapRow(String[] columnNames, String[] resultColumns)
                                   throws SQLException {
                            return dao.queryForId(Integer.valueOf(resultColumns[0]));
                        }
                    }, aPackageName).getFirstResult();
        } catch (Exception e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format(
                                   "<--> fetchLatestAppVersionForPackageName(error [%s])",
                            e.getMessage()));
        }

        return result;
    }

    @Override
    public final boolean saveLocation(Location location) {
        boolean result = false;
        try {
            // True only when exactly one row was inserted.
            result = this.databaseHelper.getLocationDao().create(location) == 1;
            Logger.format("<--> createLocation(%s)", location.toString());
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> createLocation(error [%s])", e.getMessage()));
        }
        return result;
    }

    @Override
    public final Location getLocation
            (final int latitude, final int longitude) {
        Location r = null;
        try {
            QueryBuilder<Location, Integer> wifiNetworkQueryBuilder = this.databaseHelper.getLocationDao()
                    .queryBuilder();
            Where<Location, Integer> wifiNetworkQueryBuilderWhere = wifiNetworkQueryBuilder
                    .where();

            // Coordinates are compared as exact integers, so the caller must pass the same integer
            // values that were stored.
            wifiNetworkQueryBuilderWhere.and(wifiNetworkQueryBuilderWhere.eq(
                    "latitude", latitude),
                    wifiNetworkQueryBuilderWhere.eq("longitude",
                            longitude));

            r = wifiNetworkQueryBuilder.queryForFirst();
                    
            Logger.format("<--> fetchLocationByCoordinates(%d,%d => [%s])", latitude, longitude,
                           r == null ? "null" : r.toString());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format("<--> fetchLocationByCoordinates(error [%s])",
                            e.getMessage()));
        }
        return r;
    }

    @Override
    public final List<Location> getAllLocations() {
        List<Location> result = new ArrayList<Location>();
        try {
            // On failure the empty default is returned instead of null.
            result = this.databaseHelper.getLocationDao().queryForAll();

            Logger.format("<--> fetchAllLocations(=> [%d])", result.size());
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager",
                    Logger.format("<--> fetchAllLocations(error [%s])", e.getMessage()));
        }

        return result;
    }

    @Override
    public final List<UpgradeMapping> getUpgradeMappings(
            final List<UpgradeMappingHolder> holders) {
        final List<UpgradeMapping> result = new ArrayList<UpgradeMapping>();

        try {
            final Dao<Location, Integer> dao = this.databaseHelper
                    .getLocationDao();

            // callBatchTasks runs the whole loop as one batch; each create fills in the entity's
            // generated id, which is copied into the holder's mapping so old keys can later be
            // translated to new row ids.
            Callable<Integer> task = new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    int r = 0;
                    for (UpgradeMappingHolder holder : holders) {
                        // Each holder's value must be a Location; any other type throws
                        // ClassCastException, which ends the batch and is logged below.
                        Location value = (Location) holder.value;
                        r += dao.create(value);
                        holder.mapping.newId = value.getId();
                        // Mappings are added as rows are created, so after an exception the
                        // returned list holds only the holders processed before it.
                        result.add(holder.mapping);
                    }
                    return r;
                }
            };
            int r = dao.callBatchTasks(task);

            Logger.format("<--> importLegacyLocationData(%d)", r);
        } catch (Exception e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format("<--> importLegacyLocationData(error [%s])",
                            e.getMessage()));
        }

        return result;
    }
    
    @Override
    public final boolean addNetwork(WifiNetwork record) {
        boolean result = false;
        try {
            // True only when exactly one row was inserted; the log adds the nested causes of an
            // error.
            result = this.databaseHelper.getWifiNetworkDao().create(record) == 1;
            Logger.format("<--> createWifiNetwork(%s)", record.toString());
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager",
                         Logger.format("<--> createWifiNetwork(error [%s], cause [%s])",
                                        e.getMessage(), describeCause(e)));
        }
        return result;
    }

    @Override
    public final boolean removeNetwork(WifiNetwork record) {
        boolean result = false;
        try {
            result = this.databaseHelper.getWifiNetworkDao().update(record) == 1;
            Logger.format("<--> updateWifiNetwork(%s)", record.toString());
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager",
                         Logger.format("<--> updateWifiNetwork(error [%s], cause [%s])",
                                        e.getMessage(), describeCause(e)));
        }
        return result;
    }

    @Override
    public final WifiNetwork getNetworkByName
            (final String name) {
        WifiNetwork r = null;

        try {
            QueryBuilder<WifiNetwork, Integer> queryBuilder = this.databaseHelper
                    .getWifiNetworkDao().queryBuilder();
            Where<WifiNetwork, Integer> where = queryBuilder.where();
            where.eq("ssid", name);
            // Descending on is_public puts public networks first when several share the SSID, so
            // queryForFirst prefers a public one.
            queryBuilder.orderBy("is_public",
                                 false);

            r = queryBuilder.queryForFirst();
            Logger.format("<--> fetchWifiNetworkBySsid(%s => [%s])", name,
                           r == null ? "null" : r.toString());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format("<--> fetchWifiNetworkBySsid(error [%s])",
                            e.getMessage()));
        }

        return r;
    }

    @Override
    public final WifiNetwork findNetwork(final String bssid,
                                                            final String ssid) {
        WifiNetwork r = null;

        try {
            final Dao<WifiNetwork, Integer> dao = this.databaseHelper
                    .getWifiNetworkDao();
            if (TextUtils.isEmpty(ssid)) {
                // Networks with this bssid and a non-empty ssid come first (newest first),
                // followed by those with an empty ssid.
                final String selectCol = "id";
                // Each single quote in the BSSID is doubled before it is placed in the SQL text,
                // so a quote cannot end the string literal; getFirstResult keeps only the first
                // row of the union.
                String sqlQueryHaveNullSsid = "SELECT " + selectCol + " FROM " +
                                                   "(SELECT " + selectCol + " FROM wifi_network WHERE bssid = '" + bssid.replace("'", "''") + "' AND ssid <> '' ORDER BY id DESC) UNION ALL " + "SELECT " + selectCol + " FROM " +
                                                   "(SELECT " + selectCol + " FROM wifi_network WHERE bssid = '" + bssid.replace("'", "''") + "' AND ssid = '')";

                r = dao.queryRaw(sqlQueryHaveNullSsid, new RawRowMapper<WifiNetwork>() {
                    @Override
                    public WifiNetwork mapRow(String[] aColumnNames, String[] aResultColumns) throws SQLException {
                        // Column 0 is the row id; each row is loaded with one queryForId.
                        int id = Integer.parseInt(aResultColumns[0]);
                        return dao.queryForId(id);
                    }
                }).getFirstResult();
            } else {
                // With an SSID, both values are passed as SelectArg parameters rather than spliced
                // into the SQL.
                QueryBuilder<WifiNetwork, Integer> queryBuilder = dao.queryBuilder();
                // select arguments
                SelectArg bssidArg = new SelectArg();
                bssidArg.setValue(bssid);
                SelectArg ssidArg = new SelectArg();
                ssidArg.setValue(ssid);

                Where<WifiNetwork, Integer> where = queryBuilder.where();
                where.and(where.eq("bssid", bssidArg),
                          where.eq("ssid", ssidArg));

                r = queryBuilder.queryForFirst();
            }
            Logger.format("<--> fetchWifiNetworkByBssidAndSsid(%s,%s => [%s])",
                           bssid, ssid, r == null ? "null" : r.toString());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format(
                            "<--> fetchWifiNetworkByBssidAndSsid(error [%s])",
                            e.getMessage()));
        }

        return r;
    }

    @Override
    public final List<WifiNetwork> getAllWifiNetworks() {
        List<WifiNetwork> result = new ArrayList<WifiNetwork>();
        try {
            // On failure the empty default is returned instead of null.
            result = this.databaseHelper.getWifiNetworkDao().queryForAll();

            Logger.format("<--> fetchAllWifiNetworks(=> [%d])", result.size());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format("<--> fetchAllWifiNetworks(error [%s])",
                            e.getMessage()));
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List<WifiNetwork> getNetworksBetween(Date aFrom, Date aTo) {
        List<WifiNetwork> result;

        try {
            // select distinct a.* from wifi_network a where a.id in (select wifi_network_id from usage)

            QueryBuilder<WifiNetwork, Integer> wifiNetworksQueryBuilder = this.databaseHelper.getWifiNetworkDao()
                    .queryBuilder();

            QueryBuilder<Usage, Integer> usageQueryBuilder = this.databaseHelper.getUsageDao().queryBuilder();

            usageQueryBuilder.selectColumns(Arrays.asList("wifi_network_id"));
            usageQueryBuilder.distinct();

            // Both dates are needed for a range; if either is null, usage at any time counts.
            if (aFrom != null && aTo != null) {
                Where<Usage, Integer> usageQueryBuilderWhere = usageQueryBuilder.where();

                usageQueryBuilderWhere.and(usageQueryBuilderWhere.ge("timestamp", aFrom),
                        usageQueryBuilderWhere.lt("timestamp", aTo));
            }
            // Only networks referenced by a usage row, within the range when both dates are given,
            // are returned.
            wifiNetworksQueryBuilder.where().in("id", usageQueryBuilder);

            result = wifiNetworksQueryBuilder.query();
            Logger.format("<--> fetchWifiNetworksForReporting(%d)", result.size());
        } catch (Exception e) {
            result = new ArrayList<WifiNetwork>();
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchWifiNetworksForReporting(error [%s])", e.getMessage()));
        }

        return result;
    }

    @Override
    public final List<UpgradeMapping> getWifiUpgradeMappings(
            final List<UpgradeMappingHolder> holders) {
        final List<UpgradeMapping> result = new ArrayList<UpgradeMapping>();

        try {
            final Dao<WifiNetwork, Integer> dao = this.databaseHelper
                    .getWifiNetworkDao();

            Callable<Integer> task = new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    int r = 0;
                    for (UpgradeMappingHolder holder : holders) {
                        // Each holder's value must be a WifiNetwork; its generated id is copied
                        // into the mapping, and after an exception the list holds only the
                        // mappings created before it.
                        WifiNetwork value = (WifiNetwork) holder.value;
                        r += dao.create(value);
                        holder.mapping.newId = value.getId();
                        result.add(holder.mapping);
                    }
                    return r;
                }
            };
            int r = dao.callBatchTasks(task);

            Logger.format("<--> importLegacyWifiData(%d)", r);
        } catch (Exception e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format("<--> importLegacyWifiData(error [%s])",
                            e.getMessage()));
        }

        return result;
    }

    @Override
    public final boolean addUsage(Usage usage) {
        boolean result = false;

        // We don't store usage until the terms of use are accepted
        if (isTermsOfUseAccepted()) {
            try {
                UsageCategoryEnum usageCategory = usage.getUsageCategory();

                // If this is a phone number related usage type, load or create the corresponding phone number
                if ((UsageCategoryEnum.Voice.equals(usageCategory) ||
                        UsageCategoryEnum.Sms.equals(usageCategory) ||
                        UsageCategoryEnum.Mms.equals(usageCategory)) && usage.getPhoneNumber() != null) {
                    QueryBuilder<PhoneNumber, Integer> phoneNumberQueryBuilder = this.databaseHelper.getPhoneNumberDao().queryBuilder();
                    Where<PhoneNumber, Integer> phoneNumberQueryBuilderWhere = phoneNumberQueryBuilder.where();

                    // Phone numbers are deduplicated by their number string: an existing row is
                    // reused, otherwise the new PhoneNumber is inserted first so it has an id for
                    // the usage row's foreign key.
                    phoneNumberQueryBuilderWhere.eq("number", usage.getPhoneNumber().getNumber());

                    PhoneNumber phoneNumber = phoneNumberQueryBuilder.queryForFirst();

                    if (phoneNumber == null) {
                        this.databaseHelper.getPhoneNumberDao().create(usage.getPhoneNumber());
                    } else {
                        // Just set the usage to reference the existing phone number
                        usage.setPhoneNumber(phoneNumber);
                    }
                }

                // Only the usage insert's row count decides the result, not the phone-number step.
                result = this.databaseHelper.getUsageDao().create(usage) == 1;

                Logger.format("<--> createUsage(%s)", usage.toString());

                // Runs only when create did not throw; an SQLException jumps to the catch and
                // skips it.
                this.databaseHelper.onUsageStored(usage);
            } catch (SQLException sqle) {
                Logger.error("PersistentStoreManager",
                             Logger.format("<--> createUsage(error [%s], cause [%s])",
                                            sqle.getMessage(), describeCause(sqle)));
            }
        }
            
        // False without touching the database when the terms of use are not accepted.
        return result;
    }

    @Override
    public final boolean updateUsage(Usage usage) {
        boolean status = false;

        // We don't store usage until the terms of use are accepted
        if (isTermsOfUseAccepted()) {
            try {
                status = this.databaseHelper.getUsageDao().update(usage) == 1;

                Logger.format("<--> updateUsage(%s)", usage.toString());

                // Runs only when the update did not throw, even if no row matched the id.
                this.databaseHelper.onUsageStored(usage);
            } catch (SQLException sqle) {
                Logger.error("PersistentStoreManager", Logger.format("<--> updateUsage(error [%s], cause [%s])",
                                                 sqle.getMessage(), describeCause(sqle)));
            }
        }

        return status;
    }

    /**
     * @return TRUE if the user has accepted the terms of use
     */
    public final boolean isTermsOfUseAccepted() {
        // Worked out once; the Boolean field is null only before the first call.
        if (enabled == null) {
            String value = getStringValue("terms_of_use_accepted", "");

            // Any non-empty stored value other than "0" counts as accepted; a missing key yields
            // the default and so counts as not accepted.
            enabled = (StringUtils.isNotEmpty(value) && !"0".equals(value));

            // Fall back to the legacy EULA acceptance flag in the shared preferences
            if (!enabled && engine.getContext().getApplicationContext()
                    .getSharedPreferences("firststart", 0).getInt("eula.accepted", -1) == 2) {
                // getContextByKey writes the key (creating or updating it), so this records
                // acceptance and turns the reporter on in the persistent store before a check-in
                // is scheduled.
                getContextByKey("terms_of_use_accepted", "7.5.2-MDM-1705011022");
                getContextByKey("reporter_enabled", "1");

                // The TosAccepted check-in is scheduled on the call that first finds the legacy
                // flag; later calls return the cached answer and skip this branch.
                engine.getScheduler().scheduleCheckIn(CheckInReasonEnum.TosAccepted,
                                     false);

                // The cache is set only after the writes, so later calls skip both the store and
                // the preferences.
                enabled = true;
            }
        }
        return enabled;
    }
    
    @Override
    public final Date getEarliestUsageDate(List<PlanConfig> aPlanConfigIds, UsageCategoryEnum aUsageCategory, boolean aHasLocationFilter) {
        long epochDate = 0;

        try {
            Dao<Usage, Integer> usageDao = this.databaseHelper.getUsageDao();

            QueryBuilder<Usage, Integer> queryBuilder = usageDao.queryBuilder();
            Where<Usage, Integer> where = queryBuilder.where();

            // With the location filter, only rows with a positive, non-null location_id count;
            // without it any location does.
            if( aHasLocationFilter )
            {
                where.and(where.in("plan_config_id", aPlanConfigIds),
                        where.and(where.eq("usage_category", aUsageCategory),
                                  where.isNotNull("location_id"), 
                                  where.gt("location_id", 0)));
            }
            else
            {
                // second part should not have location filter!
                where.in("plan_config_id", aPlanConfigIds);
                where.and().eq("usage_category", aUsageCategory);
            }

            // selectRaw replaces the selected columns with MIN(timestamp); the statement is then
            // run raw, so the single value comes back as a string.
            queryBuilder.selectRaw("MIN(timestamp)");
            
            String[] resultArray = usageDao.queryRaw(queryBuilder.prepareStatementString()).getFirstResult();
            
            // MIN over no rows gives one row holding null, which maps to epoch 0.
            if (resultArray != null && resultArray[0] != null) {
                epochDate = Long.parseLong(resultArray[0]);
            } else {
                epochDate = 0;
            }

            Logger.format("<--> fetchEarliestUsageDate(%s => [%d])", String.valueOf(aHasLocationFilter), epochDate);
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchEarliestUsageDate(error [%s])", e.getMessage()));
        }

        // new Date(0) comes back both when no usage matches and after an error.
        return new Date(epochDate);
    }

    @Override
    public final long getLastUsageTime(UsageCategoryEnum aUsageCategory, long aStartDate) {
        long result = 0;

        try {
            Where<Usage, Integer> where;
            Dao<Usage, Integer> usageDao = this.databaseHelper.getUsageDao();

            QueryBuilder<Usage, Integer> queryBuilder = usageDao.queryBuilder();
            where = queryBuilder.where();

            where.eq("usage_category", aUsageCategory);

            where.and().lt("timestamp", new Date(aStartDate));

            // Finds the latest timestamp of the category strictly before aStartDate.
            queryBuilder.selectRaw("MAX(timestamp)");

            String[] resultArray = usageDao.queryRaw(queryBuilder.prepareStatementString()).getFirstResult();

            // With no earlier usage, MAX gives null and the result stays 0.
            if (resultArray == null || resultArray[0] == null) {
                result = 0;
            } else {
                result = Long.parseLong(resultArray[0]);
            }

            Logger.format("<--> fetchLastUsageDatePriorToTime(%s => [%d])", String.valueOf(aStartDate), result);
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchLastUsageDatePriorToTime(error [%s])", e.getMessage()));
        }

        return result;
    }
    
    /**
     * Sums ingress and egress usage of a category in the given time range.
     * Data totals are read from and written to the cache of the database helper.
     */
    @Override
    public final long sumUsage(long startTime, long stopTime, List<PlanConfig> planConfigIds, UsageFilterEnum filtering, UsageCategoryEnum usageCategory) {
        long total = 0;
        
        Long cacheValue = null;
        try {
            // Only Data totals are cached; every other category always goes to the database.
            if (usageCategory == UsageCategoryEnum.Data) {
                cacheValue = this.databaseHelper.getTotalUsage(startTime,
                                                               stopTime, planConfigIds, filtering);
            }

            // A cache hit skips the query altogether.
            if (cacheValue != null) {
                total = cacheValue.longValue();
            } else {
                Dao<Usage, Integer> usageDao = this.databaseHelper.getUsageDao();
                StringBuilder sb = new StringBuilder();

                // Build SQL query string to compute totals
                sb.append("SELECT ");
                // Voice values are rounded up to whole minutes per row before summing: 61 gives
                // 61/60.0 + 0.99 = 2.0067, cast to 2; 60 gives 1.99, cast to 1; 0 stays 0.
                if (UsageCategoryEnum.Voice.equals(usageCategory)) {
                    // Voice (ceil seconds into minutes)
                    sb.append("SUM(CAST(u.ingress_usage / 60.0 + 0.99 as integer)) as ingress, ");
                    sb.append("SUM(CAST(u.egress_usage / 60.0 + 0.99 as integer)) as egress ");
                } else {
                    // Everything else
                    sb.append("SUM(u.ingress_usage) as ingress, ");
                    sb.append("SUM(u.egress_usage) as egress ");
                }
                sb.append("FROM ");
                sb.append("usage as u ");
                // Message sums both SMS and MMS rows and, unlike the other categories, applies no
                // usage filter; categories are stored and compared by ordinal.
                if (usageCategory == UsageCategoryEnum.Message) {
                    // Messages (both MMS and SMS)
                    sb.append("WHERE (u.usage_category = " + UsageCategoryEnum.Mms.ordinal() + " OR u.usage_category = "
                            + UsageCategoryEnum.Sms.ordinal() + ")");
                } else {
                    // Build query portion of category
                    sb.append("WHERE u.usage_category = " + usageCategory.ordinal() + buildUsageFilterClause(filtering));
                }
                // The range is half-open: startTime inclusive, stopTime exclusive.
                sb.append(" AND u.timestamp >= " + startTime);
                sb.append(" AND u.timestamp < " + stopTime);
                // nullable is false, so only rows whose plan_config_id is in the list count.
                sb.append(" AND " + buildPlanConfigClause("u.plan_config_id", planConfigIds, false));

                String[] resultArray = usageDao.queryRaw(sb.toString()).getFirstResult();

                // SUM over no rows yields nulls and leaves total at 0; otherwise ingress and
                // egress are added, so sums of 1500 and 500 give 2000.
                if (resultArray != null && resultArray[0] != null && resultArray[1] != null) {
                    // Sum totals
                    total = total + Long.parseLong(resultArray[0]);
                    total = total + Long.parseLong(resultArray[1]);
                }

                if (usageCategory == UsageCategoryEnum.Data) {
                    // store in cache
                    PersistentStoreHelper helper = this.databaseHelper;
                    synchronized (helper.totalUsageCache) {
                        // A computed total is stored only when the helper marks its cache ready;
                        // the key combines range, plans and filter, so each combination is cached
                        // separately.
                        if (helper.cacheReady) {
                            synchronized (helper.totalUsageCache) {
                                CacheKey cacheKey = new UsageRangeKey(startTime, stopTime, planConfigIds, filtering);
                                helper.totalUsageCache.put(cacheKey, total);
                                Logger.format("cacheTotalUsage(%s => %d", cacheKey.key, total);
                            }
                        }
                    }
                }
            }
            // The log shows whether the value came from the cache.
            Logger.format("<--> fetchTotalUsage(%d,%d,%s => [%d], Cache [%s])", startTime, stopTime, formatPlanConfigs(planConfigIds), total, String.valueOf(cacheValue != null));
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchTotalUsage(error [%s])", e.getMessage()));
        }
        // 0 is also returned after an SQLException.
        return total;
    }


    // -------------------------------------------------------------------------------------------
    /**
     * PersistentStoreManager.
     * Facade for interaction with the underlying persistent database.
     * This class is responsible for handling all interactions with Entities (objects)
     * that are stored in the persistent database.
     */
    /**
     * Fetches a list of ALL usage for the provided plans that falls within the start
     * and end dates with the provided usage category.
     * This method queries and returns a list of raw usage data elements in the given time range.
     * Note: This method will return ALL data that fall within the specified range.
     *       Potential data volume returned could be VERY VERY large. 
     * @param fromDateTime The start time range of the usage.
     * @param toDateTime The end time range of the usage.
     * @param planConfigs The plans the usage is associated to.
     * @param usageCategory Category of usage (Data, FaceTime, etc).
     * @return a list of type {@link Usage}
     */
    @Override
    public final List<Usage> getUsageForPlans(
    	final long fromDateTime,
        final long toDateTime,
        final List<PlanConfig> planConfigs,
        final UsageCategoryEnum usageCategory)
    {
        List<Usage> usageElements = new ArrayList<Usage>();
        
        try
        {
        	// Build database query
            StringBuilder rawQuery = new StringBuilder();
            
            rawQuery.append("SELECT ");
            rawQuery.append("id ");
            rawQuery.append("FROM ");
            rawQuery.append("usage ");
            rawQuery.append("WHERE usage_category = ");
            // Categories are stored as enum ordinals, so the ordinal is compared.
            rawQuery.append(usageCategory.ordinal());
           
            // FaceTime is an exception to this query since this category type can run for multiple days
            if ( usageCategory == UsageCategoryEnum.FaceTime )
            {
                // FaceTime rows are chosen by where they end: timestamp plus ingress_usage must
                // fall in [fromDateTime, toDateTime), and rows with no duration are skipped. A row
                // at 1000 lasting 500 ends at 1500, so it is included for the range 1200 to 2000
                // although it started before 1200.
                rawQuery.append(" AND ingress_usage > 0");
                rawQuery.append(" AND timestamp + ingress_usage >= ");
                rawQuery.append(fromDateTime);
                rawQuery.append(" AND timestamp + ingress_usage < ");
                rawQuery.append(toDateTime);
            }
            else
            {
                // Other categories are chosen by their start timestamp in the half-open range.
                rawQuery.append(" AND timestamp >= ");
                rawQuery.append(fromDateTime);
                rawQuery.append(" AND timestamp < ");
                rawQuery.append(toDateTime);
            }
            
            rawQuery.append(" AND ");
            rawQuery.append(
            	buildPlanConfigClause(
            		"plan_config_id",
            		planConfigs,
            		false));
            
            final String query =
            	rawQuery.toString();
            
            usageElements.addAll(
            	databaseHelper.getUsageDao()
                .queryRaw(
                	query,
                    new RawRowMapper<Usage>()
                {
                	public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                    {
                 		// Column 0 is the row id; each id costs one queryForId, so a large range
                 		// means one lookup per row.
                 		String idString = resultColumns[0];
                 		
                 		Usage usage = databaseHelper
                 				.getUsageDao()
                 				.queryForId(Integer.valueOf(idString));
                 		
                 		return usage;
                	}
                }).getResults());
            
            Logger.format("<--> fetchRawUsage(%d,%d,%s,%s,%s => [%d])", fromDateTime, toDateTime, formatPlanConfigs(planConfigs), usageCategory.name(), "false", usageElements.size());
        }
        catch (SQLException e)
        {
        	Logger.error(PersistentStoreManager.class.getSimpleName()
    			, Logger.format("<--> fetchRawUsage(error [%s])", e.getMessage() ));
        }
        catch(final Exception e)
        {
        	Logger.error(PersistentStoreManager.class.getSimpleName()
    			, Logger.format("<--> fetchRawUsage(error [%s])", e.getMessage() ));
        	// A failure other than SQLException resets the list, so no partly filled result is
        	// returned.
        	usageElements = new ArrayList<Usage>();
        }
        
        return usageElements;
    }
    
    /**
	 * Fetches a list of aggregated Data usage that falls within the (fromDateTime, toDateTime)
	 * and matching plans, and grouped by the intervalType/intervalValue, with buckets aligned
	 * to the local time zone.
	 * 
	 * @param fromDateTime
	 * 			The start time range of the usage
	 * @param toDateTime
	 * 			The end time range of the usage
	 * @param planConfigs
	 * 			The plans to query usage against. 
	 * @param intervalType
	 * 			Can be hourly, daily or weekly.
	 * @param intervalValue
	 * 			If using hourly => 1 (every hour), 4 (every 4 hours), 12 (every 12 hours)
     * @param usageFilter
     *          The filter that is applied on the usage items.
	 */
    public final List<Usage> fetchBucketedUsage2(
    	final long fromDateTime,
    	final long toDateTime,
    	final List<PlanConfig> planConfigs,
    	final IntervalTypeEnum intervalType,
    	final int intervalValue,
    	final UsageFilterEnum usageFilter
    	)
    {
        List<Usage> usageElements = new ArrayList<Usage>();
        
        try
        {
            
            // Obtain the timezone offset as milliseconds to offset the timezone in the interval bucket calculation
            final long currentTimeZoneOffsetMs = 
                    TimeZone.getDefault().getOffset( fromDateTime );
            
            // Calculate bucket 'modulo' dividable value
            long bucketDivisor = 0;
            // The bucket width depends on intervalType and intervalValue; the time-zone offset
            // read just above is taken at fromDateTime, so one offset serves every bucket in the
            // range.
            switch (intervalType)
            {
                case Hourly:
                    // Width in ms: Hourly with intervalValue 4 gives 4 × 3,600,000 = 14,400,000;
                    // the cast to long comes first, so the multiplication cannot overflow int.
                    bucketDivisor = (long)intervalValue * 3600000;
                    break;
                
                case Daily:
                    // Daily with intervalValue 1 gives 86,400,000 ms.
                    bucketDivisor = (long)intervalValue * 86400000;
                    break;
                
                case Weekly:
                    // Weekly with intervalValue 1 gives 604,800,000 ms.
                    bucketDivisor = (long)intervalValue * 86400000 * 7;
                    break;
                
                default:
                    // Any other interval type throws IllegalArgumentException, which the
                    // SQLException catch below does not handle, so it reaches the caller.
                    throw new IllegalArgumentException("Invalid interval type");
            }
            
            // Build database query
            final String rawQuery = new StringBuilder()
                .append("SELECT ")
                
                    .append( // Append the clamped timestamp representing each interval at every interval counting from start date
                           StringFormatUtil.format("(u.timestamp - ((u.timestamp + %d)  %% %d)) as clamped_timestamp, ", currentTimeZoneOffsetMs, bucketDivisor) )
                    
                    .append("SUM(u.ingress_usage) as ingress, ")
                    .append("SUM(u.egress_usage) as egress ")
                
                    .append("FROM usage as u ")
            
                // WHERE usage category is Data
                    .append("WHERE u.usage_category = ")
                        .append(UsageCategoryEnum.Data.ordinal())
            
                // Usage retrieved between the provided dates
                    .append(" AND u.timestamp >= ")
                        .append(fromDateTime)
                    .append(" AND u.timestamp < ")
                        .append(toDateTime)
            
                    .append(" AND ")
                        .append(buildPlanConfigClause("u.plan_config_id", planConfigs, false))
                    .append(buildUsageFilterClause(usageFilter))
            
                // Grouping our data by time bucket
                    .append(" GROUP BY clamped_timestamp")
            
                .toString();
            
            // Map the results into our data list
            usageElements.addAll(
                this.databaseHelper.getUsageDao()
                .queryRaw(
                    rawQuery,
                    new RawRowMapper<Usage>()
                {
                     // Each row is one bucket: column 0 the clamped timestamp, 1 and 2 the summed
                     // ingress and egress. Clamping subtracts (timestamp + offset) mod width: with
                     // offset 3,600,000 and daily width 86,400,000, timestamp 90,000,000 gives
                     // 93,600,000 mod 86,400,000 = 7,200,000 and clamps to 82,800,000, local
                     // midnight.
                     public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                    {
                        Usage usage = new Usage();

                        // The usageTimestamp being the clamped interval bucket
                        usage.setUsageTimestamp(new Date(Long.valueOf(resultColumns[0])));
                        usage.setUsageCategory(UsageCategoryEnum.Data);
                        // Rows carry only the first plan, or null for an empty list, even when
                        // several plans were summed.
                        usage.setPlanConfig(planConfigs.size() > 0 ? planConfigs.get(0) : null);
                        usage.setIngressUsage(Long.valueOf(resultColumns[1]));
                        usage.setEgressUsage(Long.valueOf(resultColumns[2]));
                        
                        return usage;
                     }
                }).getResults());
            
            Logger.format("<--> fetchBucketedUsage(%d,%d,%s,%s,%d => [%d]"
                            , fromDateTime
                            , toDateTime
                            , formatPlanConfigs(planConfigs)
                            , intervalType.name()
                            , intervalValue
                            , usageElements.size());
        }
        catch (SQLException e)
        {
            Logger.error(PersistentStoreManager.class.getSimpleName()
                , Logger.format("<--> fetchBucketedUsage(error [%s])", e.getMessage() ));
        }
        
        return usageElements;
    }
    
    /**
     * Fetches a list of usage for the provided plans that falls within the start
     * and end dates with the provided usage category and is filter based a given usage filter.
     * @param fromDateTime The start time range of the usage.
     * @param toDateTime The end time range of the usage.
     * @param planConfigs The plans the usage is associated to.
     * @param groupByAppId if we should include the app_version group by or not when fetching the usage rows
     * @param usageCategory Category of usage (Data, FaceTime, etc).
     * @param usageFilter The filter that is applied on the Data usage items.
     * @return A list containing all the matching usage that found.
     */
	public final List<Usage> getUsageForCategory(
		final long fromDateTime,
		final long toDateTime,
		final List<PlanConfig> planConfigs, 
		final boolean groupByAppId,
		final UsageCategoryEnum usageCategory,
		final UsageFilterEnum usageFilter)
	{
		final List<Usage> usageElements;
		
		// groupByAppId is passed to fetchAppDataUsage as restrictToTopApps; FaceTime ignores it
		// and the filter; any other category returns an empty list without a query.
		switch (usageCategory)
		{
			case Data:
				usageElements = this.fetchAppDataUsage(
					fromDateTime,
					toDateTime,
					planConfigs,
					groupByAppId,
					usageFilter
				);
				break;
			case FaceTime:
				usageElements = this.fetchAppFaceTimeUsage(
					fromDateTime,
					toDateTime,
					planConfigs
				);
				
				break;
			default:
			{
				usageElements = new ArrayList<Usage>();
				break;
			}
		}
		
		return usageElements;
	}
    
    /**
     * Fetches a list of the usage made from an application in a specific region for the provided period and any of the given plans
     * @param fromDateTime The start time range of the usage
     * @param toDateTime The end time range of the usage
     * @param planConfigs The plan configs the usage must be attributed to
     * @param groupByAppVersion when true, the usage of all app versions is summed per location;
     *                          when false, the rows are also split by {@link AppVersion}
     * @param usageFilter The filter that should be applied on the the usage items
     * @return a list of type {@link Usage}
     */
    public final List<Usage> fetchUsageInRegion2(
        final long fromDateTime,
        final long toDateTime,
        final List<PlanConfig> planConfigs,
        final boolean groupByAppVersion,
        final UsageFilterEnum usageFilter)
    {
        List<Usage> usageElements = new ArrayList<Usage>();
        try
        {
            // Build database query
            StringBuilder rawQuery = new StringBuilder();
            
            rawQuery.append("SELECT ");
            rawQuery.append("SUM(u.ingress_usage), ");
            rawQuery.append("SUM(u.egress_usage), ");
            rawQuery.append("u.app_version_id, ");
            rawQuery.append("u.location_id ");
            rawQuery.append("FROM ");
            rawQuery.append("usage as u ");
            rawQuery.append("WHERE u.usage_category = ");
            rawQuery.append(UsageCategoryEnum.Data.ordinal());
            // Only Data rows with both an app version and a real location are summed; a
            // location_id of -1 is excluded along with NULL.
            rawQuery.append(" AND u.app_version_id IS NOT NULL");
            rawQuery.append(" AND u.location_id IS NOT NULL");
            rawQuery.append(" AND u.location_id != -1");
            rawQuery.append(" AND u.timestamp >= ");
            rawQuery.append(fromDateTime);
            rawQuery.append(" AND u.timestamp < ");
            rawQuery.append(toDateTime);
            rawQuery.append(" AND ");
            rawQuery.append(
            	buildPlanConfigClause(
            		"u.plan_config_id",
            		planConfigs,
            		false));
            rawQuery.append(buildUsageFilterClause(usageFilter));
            
            rawQuery.append(" GROUP BY u.location_id");
            // With groupByAppVersion true the rows are grouped by location only, summing all
            // versions together, and the app_version_id column holds a value from one row of the
            // group, so it is not resolved below.
            if (!groupByAppVersion)
            {
                rawQuery.append(", u.app_version_id");
            }
            
            final String query =
                rawQuery.toString();
            
            // The version cache exists only when versions are resolved, and the mapper reads it
            // only under !groupByAppVersion, so the null is never dereferenced.
            final Map<Integer, AppVersion> appVersionsCache =
                    (groupByAppVersion)
                            ? null
                            : new HashMap<Integer, AppVersion>(); 
            // Caches keep repeated ids to one lookup per distinct id within this call.
            final Map<Integer, Location> locationsCache = new HashMap<Integer, Location>();
            usageElements.addAll(
                this.databaseHelper.getUsageDao()
                .queryRaw(
                    query,
                    new RawRowMapper<Usage>()
                {
                     public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                    {
                        Usage newUsage = new Usage();
                        // the usage is stamped with the start of the requested range
                        newUsage.setUsageTimestamp(new Date(fromDateTime));
                        newUsage.setUsageCategory(UsageCategoryEnum.Data);
                        // Every row is stamped with the start of the range and the first plan,
                        // whatever the rows it sums.
                        newUsage.setPlanConfig(planConfigs.size() > 0 ? planConfigs.get(0) : null);
                        // Assign ingress/egress usage members with the retrieved sums.
                        newUsage.setIngressUsage(Long.valueOf(resultColumns[0]));
                        newUsage.setEgressUsage(Long.valueOf(resultColumns[1]));
                        
                        // Resolve the app version if needed (as per request)
                        if (!groupByAppVersion)
                        {
                            final int appVersionId = Integer.valueOf(resultColumns[2]);
                            AppVersion appVersion = appVersionsCache.get(appVersionId);
                            if (appVersion == null)
                            {
                                appVersion = databaseHelper.getAppVersionDao()
                                     .queryForId(appVersionId);
                                appVersionsCache.put(appVersionId, appVersion);
                            }
                            newUsage.setAppVersion(appVersion);
                        }
                         
                        final int locationId = Integer.valueOf(resultColumns[3]);
                        Location location = locationsCache.get(locationId);
                        if (location == null)
                        {
                            location = databaseHelper.getLocationDao()
                            		.queryForId(locationId);
                            locationsCache.put(locationId, location);
                        }
                        newUsage.setLocation(location);
                        
                        return newUsage;
                    }
                }).getResults());
            Logger.format("<--> fetchUsageInRegion(%d,%d,%s,%s => [%d]"
            		, fromDateTime
            		, toDateTime
            		, formatPlanConfigs(planConfigs)
            		, String.valueOf(groupByAppVersion)
            		, usageElements.size());
        }
        catch (SQLException e)
        {
        	Logger.error(PersistentStoreManager.class.getSimpleName()
        		, Logger.format("<--> fetchUsageInRegion(error [%s])", e.getMessage()));
        }

        return usageElements;
    }
    
    /**
	 * Fetch Data usage for reporting, ordered by timestamp.
	 * 
	 * @param fromDateTime
	 * 			The start time range of the usage
	 * @param toDateTime
	 * 			The end time range of the usage
	 */
    @Override
    public final List<Usage> getUsageRange(
    	final long fromDateTime,
        final long toDateTime)
    {
        List<Usage> usageElements = new ArrayList<Usage>();
        try
        {
            // One row per distinct timestamp, plan, mobile network, Wi-Fi network, radio
            // technology, public flag and app version, summing traffic and skipping rows with
            // none. Wi-Fi id and technology become 0 when null, the public flag is read only for
            // Wifi-mode plans, and location comes from the lowest-id row with the same timestamp
            // that has one, not necessarily a row of this group.
            final String query =
                new StringBuilder()
                .append(    // SELECT
                    "SELECT ")
                    .append("u.timestamp, ")
                    .append("u.plan_config_id, ")
                    .append("u.mobile_network_id, ")
                    .append("COALESCE(u.wifi_network_id, 0) AS wifi_id, ")
                    .append("COALESCE(u.radio_access_technology, 0) AS rat, ")
                    .append("CASE WHEN pc.plan_mode_type = 'Wifi' THEN COALESCE(wn.is_public, 0) ELSE 0 END AS pub, ")
                    .append("u.app_version_id, ")
                    .append(
                    	"(SELECT u2.location_id ")
                    	.append("FROM usage u2 ")
                    	.append("WHERE u.timestamp = u2.timestamp ")
                    	.append("AND u2.location_id IS NOT NULL ORDER BY u2.id LIMIT 1), ")
                    .append("SUM(u.ingress_usage), ")
                    .append("SUM(u.egress_usage), ")
                    .append("MAX(u.time_zone_offset) ")
                    
                    .append(    // FROM
                        "FROM usage AS u ")
                        
                    .append(    // INNER JOINS
                            "INNER JOIN plan_config AS pc ON u.plan_config_id=pc.id ")
                    
                    .append(    // LEFT JOINS
                        "LEFT JOIN wifi_network AS wn ON u.wifi_network_id=wn.id ")
                    
                    .append(    // WHERE
                        "WHERE u.usage_category=")
                        .append(UsageCategoryEnum.Data.ordinal())
                    .append(" AND u.timestamp >= ")
                        .append(fromDateTime)
                    .append(" AND u.timestamp < ")
                        .append(toDateTime)
                    .append(" AND (u.ingress_usage > 0 OR u.egress_usage > 0)")
                        
                    .append( // GROUP BY
                        " GROUP BY u.timestamp, u.plan_config_id, u.mobile_network_id, wifi_id, rat, pub, u.app_version_id")
                    
                    .append( // ORDER BY
                        " ORDER BY u.timestamp")
                    
                .toString();
            
            // Per-call caches, so each distinct referenced id is loaded at most once.
            final Map<Integer, PlanConfig> planConfigCache = new HashMap<Integer, PlanConfig>();
            final Map<Integer, AppVersion> appVersionCache = new HashMap<Integer, AppVersion>();
            final Map<Integer, MobileNetwork> mobileNetworkCache = new HashMap<Integer, MobileNetwork>();
            final Map<Integer, Location> locationsCache = new HashMap<Integer, Location>();
            
            usageElements.addAll(
                this.databaseHelper.getUsageDao()
                .queryRaw(
                    query,
                    new RawRowMapper<Usage>()
                {
                    @Override
                    public Usage mapRow(final String[] columnNames, final String[] resultColumns)
                            throws SQLException
                    {
                        final Usage newUsage = new Usage();
                        newUsage.setUsageTimestamp(new Date(Long.valueOf(resultColumns[0])));
                        
                        final int planConfigId = Integer.valueOf(resultColumns[1]);
                        PlanConfig planConfig = planConfigCache.get(planConfigId);
                        if (planConfig == null)
                        {
                            planConfig = databaseHelper.getPlanConfigDao()
                                    .queryForId(planConfigId);
                            planConfigCache.put(planConfigId, planConfig);
                        }
                        newUsage.setPlanConfig(planConfig);
                        
                        // Column 4 is used as an index into RatEnum.values(); a NULL technology
                        // was turned into 0 by COALESCE and maps to the first constant.
                        newUsage.setRadioAccessTechnology(RatEnum.values()[Integer.valueOf(resultColumns[4])]);
                        // The Wi-Fi network is a stub holding only its id and public flag, not a
                        // loaded row; id 0 is what COALESCE gives usage without a Wi-Fi network.
                        final WifiNetwork wifiNetwork = new WifiNetwork();
                        wifiNetwork.setIsPublic(Integer.valueOf(resultColumns[5]) > 0);
                        wifiNetwork.setId(Integer.valueOf(resultColumns[3]));
                        newUsage.setWifiNetwork(wifiNetwork);
                        
                        final String appVersionIdString = resultColumns[6];
                        // A row without an app version leaves the usage's version unset.
                        if (!TextUtils.isEmpty(appVersionIdString))
                        {
                            final int appVersionId = Integer.valueOf(appVersionIdString);
                            AppVersion appVersion = appVersionCache.get(appVersionId);
                            if (appVersion == null)
                            {
                                appVersion = databaseHelper.getAppVersionDao()
                                     .queryForId(appVersionId);
                                appVersionCache.put(appVersionId, appVersion);
                            }
                            newUsage.setAppVersion(appVersion);
                        }
                        
                        final String mobileNetworkIdString =  resultColumns[2];
                        final int mobileNetworkId =
                            (TextUtils.isEmpty(mobileNetworkIdString))
                                ? -1
                                : Integer.valueOf(mobileNetworkIdString);
                        MobileNetwork mobileNetwork = mobileNetworkCache.get(mobileNetworkId);
                        if (mobileNetwork == null)
                        {
                            // A NULL mobile network becomes a placeholder with id -1 and mcc and
                            // mnc "-1", cached under -1 like a real id.
                            if (mobileNetworkId == -1) // is null case
                            {
                                mobileNetwork = new MobileNetwork();
                                mobileNetwork.setId(mobileNetworkId);
                                mobileNetwork.setMcc("-1"); // set the mcc/mnc to invalid values
                                mobileNetwork.setMnc("-1");
                            }
                            else
                            {
                                mobileNetwork = databaseHelper.getMobileNetworkDao()
                                    .queryForId(mobileNetworkId);
                            }
                            mobileNetworkCache.put(mobileNetworkId, mobileNetwork);
                        }
                        newUsage.setMobileNetwork(mobileNetwork);
                        
                        final String locationIdString = resultColumns[7];
                        final int locationId = 
                            (TextUtils.isEmpty(locationIdString))
                                ? -1
                                : Integer.valueOf(locationIdString);
                        Location location = locationsCache.get(locationId);
                        // don't look up or cache the null case (-1)
                        if (location == null && locationId != -1)
                        {
                            // Only real ids are looked up; a row without a location keeps location
                            // null.
                            location = databaseHelper.getLocationDao()
                            		.queryForId(locationId);
                            locationsCache.put(locationId, location);
                        }
                        newUsage.setLocation(location);
                        
                        newUsage.setIngressUsage(Long.valueOf(resultColumns[8]));
                        newUsage.setEgressUsage(Long.valueOf(resultColumns[9]));
                        // The grouped rows may differ in offset; MAX picks the largest.
                        newUsage.setTimeZoneOffset(Integer.valueOf(resultColumns[10]));
                        newUsage.setUsageCategory(UsageCategoryEnum.Data);
                        
                        return newUsage;
                    }
                }).getResults());
            Logger.format("<--> fetchDataUsageForReporting(%d,%d => [%d])", fromDateTime, toDateTime, usageElements.size());
        }
        catch (SQLException e)
        {
        	Logger.error(PersistentStoreManager.class.getSimpleName()
            	, Logger.format("<--> fetchDataUsageForReporting(error [%s])", e.getMessage()));
        }
        return usageElements;
    }
    
    /**
     * Fetch the number of times an App was opened between the given start and end times.
     * 
     * @param fromDateTime
     * 			The start time range of the usage
     * @param toDateTime
     * 			The end time range of the usage
     * @param appUid
     * 			The UID of the App to have the times it was opened during the given timeframe
     */
	public final int fetchAppOpenCount(
		final long fromDateTime,
		final long toDateTime,
		final long appUid)
    {
        int numberOfTimes = 0;
        try
        {
            // Counts FaceTime rows of the app with this uid that overlap the range: start before
            // toDateTime and end (timestamp + ingress_usage) after fromDateTime. A row starting at
            // 900 and lasting 200 overlaps the range 1000 to 2000, since 1100 > 1000.
            final String query =
                new StringBuilder()
                .append(    // SELECT
                    "SELECT COUNT(*) FROM usage as u "
                    + "LEFT JOIN app_version as av on u.app_version_id=av.id "
                    + "LEFT JOIN app as a on av.app_id=a.id "
                    + "WHERE ")
                .append("u.usage_category = ")
                    .append(UsageCategoryEnum.FaceTime.ordinal())
                .append(" AND a.uid = ")
                    .append(appUid)
                .append(" AND u.timestamp < ")
                    .append(toDateTime)
                .append(" AND u.timestamp + u.ingress_usage > ")
                    .append(fromDateTime)
                .toString();
            
            final String[] resultColumns = 
                    databaseHelper.getUsageDao()
                        .queryRaw(query).getFirstResult();
            // COUNT yields one row even when nothing matches, giving 0.
            if (resultColumns != null && resultColumns[0] != null)
            {
                numberOfTimes =
                    Integer.parseInt(resultColumns[0]);
            }
            Logger.format("<--> fetchAppOpenCountsForUid(%d,%d,%d => [%d]", fromDateTime, toDateTime, appUid, numberOfTimes);
        }
        catch (SQLException e)
        {
        	Logger.error(PersistentStoreManager.class.getSimpleName()
            	, Logger.format("<--> fetchAppOpenCountsForUid(error [%s])", e.getMessage()));
        }
        return numberOfTimes;
    }
    
    /**
	 * Fetch Data Usage history rows of AppVersions, one per app and day, most recent day first
	 * 
	 * @param fromDateTime
	 * 			The start time range of the usage
	 * @param toDateTime
	 * 			The end time range of the usage
	 * @return a list of type {@link Usage}
	 */
    @Override
	public final List<Usage> getUsageHistory(
		final long fromDateTime,
		final long toDateTime)
    {
        List<Usage> usageElements = new ArrayList<Usage>();
        try
        {
            // Both ends are cut back to a UTC midnight, a multiple of 86,400,000: 90,000,000
            // becomes 86,400,000. The end is cut down too, so the partial last day is left out.
            final long clampedFromDateTime = fromDateTime - (fromDateTime % 86400000L);
            final long clampedToDateTime = toDateTime - (toDateTime % 86400000L);
            
            // Groups Data usage that has an app version by domestic plan (the non-roaming Mobile
            // plan of the row's subscriber), app uid and UTC day, newest day first; each row names
            // the app's highest version id, and only rows whose flags have the bit of the mask set
            // are counted.
            final String query =
                new StringBuilder()
                .append(    // SELECT
                    "SELECT ")
                    .append(StringFormatUtil.format(
                    	"(SELECT p2.id "
                    	+ "FROM plan_config p2 "
                    	+ "LEFT JOIN mobile_subscriber s2 ON p2.mobile_subscriber_id = s2.id WHERE "
                    	+ "s2.id = s.id AND p2.is_roaming = 0 AND p2.plan_mode_type = '%s') as domestic_plan_id, "
                    	, PlanModeTypeEnum.Mobile.name()))
                    .append("MAX(av.id) as app_version_id, ")
                    .append("a.uid as uid, ")
                	.append(StringFormatUtil.format(
                    	"(u.timestamp - u.timestamp  %% %d) as clamped_timestamp, "
                    	, 86400000L))
                    .append("u.time_zone_offset as time_zone_offset ")
                    
                    .append("FROM usage as u ")
                    .append("LEFT JOIN app_version as av on u.app_version_id=av.id ")
            
                    .append("LEFT JOIN app as a on av.app_id=a.id ")
                    .append("LEFT JOIN plan_config as p on p.id = u.plan_config_id ")
                    .append("LEFT JOIN mobile_subscriber as s on s.id = p.mobile_subscriber_id ")
            
                    .append("WHERE ")
                    .append("u.usage_category = ")
                        .append(UsageCategoryEnum.Data.ordinal())
                    .append(" AND u.app_version_id IS NOT NULL")
            
                    .append(" AND u.timestamp >= ")
                        .append(clampedFromDateTime)
                    .append(" AND u.timestamp < ")
                        .append(clampedToDateTime)
            
                    .append(StringFormatUtil.format(
                    	" AND u.flags & %d <> 0"
                    	,(byte) 4
                    	))
            
                    .append(" GROUP BY domestic_plan_id, uid, clamped_timestamp")
            
                    .append(" ORDER BY clamped_timestamp DESC ")
            
                .toString();
            
            final Map<Integer, PlanConfig> planConfigsCache = new HashMap<Integer, PlanConfig>();
            final Map<Integer, AppVersion> appVersionCache = new HashMap<Integer, AppVersion>();

            usageElements.addAll(
                this.databaseHelper.getUsageDao()
                .queryRaw(
                    query,
                    new RawRowMapper<Usage>()
                {
                    public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                    {
                        Usage newUsage = new Usage();
                        newUsage.setUsageTimestamp(new Date(Long.valueOf(resultColumns[3])));
                        
                        final String appVersionIdString = resultColumns[1];
                        if (!TextUtils.isEmpty(appVersionIdString))
                        {
                        	final int appVersionId = Integer.valueOf(appVersionIdString);
	                        AppVersion appVersion = appVersionCache.get(appVersionId); 
	                        if (appVersion == null)
	                        {
	                        	appVersion = databaseHelper.getAppVersionDao()
	                        			.queryForId(appVersionId);
	                        	appVersionCache.put(appVersionId, appVersion);
	                        }
	                        newUsage.setAppVersion(appVersion);
                        }
                        
                        // Column 0 is the domestic plan id, shared by every plan of one
                        // subscriber, so usage on that subscriber's other plans is reported under
                        // it.
                        final int planConfigId = Integer.valueOf(resultColumns[0]);
                        PlanConfig planConfig = planConfigsCache.get(planConfigId);
                        if (planConfig == null)
                        {
                            planConfig = databaseHelper.getPlanConfigDao()
                            		.queryForId(planConfigId);
                            planConfigsCache.put(planConfigId, planConfig);
                        }
                        newUsage.setPlanConfig(planConfig);
                        // The offset comes from one row of the group.
                        newUsage.setTimeZoneOffset(Integer.valueOf(resultColumns[4]));
                        newUsage.setUsageCategory(UsageCategoryEnum.Data);
                        
                        return newUsage;
                    }
                }).getResults());
            Logger.format("<--> fetchAppDaysRunningForReporting(%d,%d => [%d])", clampedFromDateTime, clampedToDateTime, usageElements.size());
        }
        catch (SQLException e)
        {
        	Logger.error(PersistentStoreManager.class.getSimpleName()
            	, Logger.format("<--> fetchAppDaysRunningForReporting(error [%s])", e.getMessage()));
        }
        return usageElements;
    }  
    
    @Override
    public final boolean importLegacyUsage(
    	final List<LegacyUsageItem> legacyUsageItems,
    	final PersistentContext persistentContext)
    {
    	boolean succeeded;
		
    	try
        {
    		// All items are imported in one transaction, so on an exception none are kept and
    		// false is returned.
    		succeeded =
    			TransactionManager.callInTransaction(
        			this.databaseHelper.getConnectionSource(),
        			new ImportLegacyUsageCallable(
        				this,
        				legacyUsageItems,
        				persistentContext)
        		);
        }
        catch (SQLException e)
        {
            Logger.error(PersistentStoreManager.class.getSimpleName(),
            		Logger.format("<--> importLegacyUsageData(error [%s])", e.getMessage()));
        	succeeded = false;
        }
    	
        return succeeded;
    }
    
    @Override
	public final List<RecommenderUsage> getRecommenderUsageForApps(
		final long fromDateTime,
		final long toDateTime,
		final List<String> nonRatedApps) {
        
		Cursor cursor = null;
        final List<RecommenderUsage> appUsage = new ArrayList<RecommenderUsage>();

        try {
            // Uses the raw Android database instead of a DAO and reads the cursor by column
            // position.
            final SQLiteDatabase db =
                this.databaseHelper.getReadableDatabase();
            final StringBuilder queryBuilder = new StringBuilder();
            
            //
            // NOTE: the time zone offset is added before calling 'strftime()' so that the weekday and hour
            //       are computed in local time, since 'unixepoch' timestamps are converted as UTC
            //
            queryBuilder.append("SELECT ");
                queryBuilder.append(" SUM(u.ingress_usage) AS ")
                    .append("ingress_usage");
                queryBuilder.append(", SUM(u.egress_usage) AS ")
                    .append("egress_usage");
                // Timestamps are in ms, so /1000 gives seconds before the offset is added as
                // seconds: timestamp 1,000,000 with offset 3,600 gives 4,600 s, which strftime
                // reads as weekday 4 and hour "01".
                queryBuilder.append(", strftime('%w', (u.timestamp / 1000) + u.time_zone_offset, 'unixepoch') AS ")
                    .append("weekday");
                queryBuilder.append(", strftime('%H', (u.timestamp / 1000) + u.time_zone_offset, 'unixepoch') AS ")
                    .append("hour");
                // apps outside the given list are grouped together as 'misc'
                if (nonRatedApps != null && nonRatedApps.size() > 0)
                {
                    // escape quotes so package names can't break out of the SQL string literals
                    final List<String> quotedApps = new ArrayList<String>();
                    // String.valueOf turns a null entry into the text null before its quotes are
                    // doubled.
                    for (final String app : nonRatedApps)
                    {
                        quotedApps.add(String.valueOf(app).replace("'", "''"));
                    }
                    queryBuilder.append(", (CASE WHEN a.package_name IN ('")
                        .append(TextUtils.join("', '", quotedApps))
                        .append("') THEN a.package_name ELSE 'misc' END) AS ")
                            .append("zero_rated_app");
                }
                else
                {
                    // A null or empty list labels every row 'misc', so usage is split only by mcc,
                    // weekday and hour.
                    queryBuilder
                        .append(String.format(", '%s' AS %s", "misc", "zero_rated_app"));
                }
                queryBuilder.append(String.format(", mcc AS %s ", "mcc"));
            queryBuilder.append("FROM usage u ");
            // These are inner joins, so usage with no mobile network, app version, app or plan row
            // is dropped.
            queryBuilder.append(" JOIN mobile_network AS mn ON mn.id = u.mobile_network_id ");
            queryBuilder.append(" JOIN app_version AS av ON av.id = u.app_version_id ");
            queryBuilder.append(" JOIN app AS a ON a.id = av.app_id ");
            queryBuilder.append(" JOIN plan_config AS pc ON pc.id = u.plan_config_id ");
            // Only Mobile and Roaming plan modes count, in the half-open range.
            queryBuilder.append("WHERE u.usage_category = ").append(UsageCategoryEnum.Data.ordinal())
                        .append(" AND pc.plan_mode_type IN ('").append(PlanModeTypeEnum.Mobile.name()).append("',")
                                                          .append("'").append(PlanModeTypeEnum.Roaming.name()).append("')")
                        .append(" AND u.timestamp >= ").append(fromDateTime)
                        .append(" AND u.timestamp < ").append(toDateTime)
                        .append(" GROUP BY mcc, zero_rated_app, weekday, hour"); // group-by is needed so to avoid having multiple rows for the same values
            queryBuilder.append(" ORDER BY mcc, zero_rated_app, weekday, hour");
            
            // run our query against the DB
            cursor = db.rawQuery(
            	queryBuilder.toString(),
            	null);
            
            // turn our cursor into the representing results
            if (cursor.moveToFirst()) 
            {
                while (!cursor.isAfterLast()) 
                {
                	// extract the fields from our cursor
                	final long egress =
                		cursor.getLong(1);
                	// Columns are ingress 0, egress 1, weekday 2, hour 3, app 4, mcc 5; the
                	// constructor below receives egress before ingress.
                	final long ingress =
                		cursor.getLong(0);
                	final String mcc =
                		cursor.getString(5);
                	final String zeroRatedApp =
                		cursor.getString(4);
                	// strftime gives the weekday as text from 0 (Sunday) to 6, which getInt reads
                	// as a number.
                	final int weekday =
                		cursor.getInt(2);
                	// The hour comes as two digits such as "07", which parseInt turns into 7.
                	final int hour =
                		Integer.parseInt(cursor.getString(3));
                	
                	// add a new entry in our Recommender Usage list
                	appUsage.add(
	                	new RecommenderUsage(
	                		egress,
	                		ingress,
	                		mcc,
	                		zeroRatedApp,
	                		weekday,
	                		hour));
                	
                    cursor.moveToNext();
                }
            }
            
        }
        catch (final Exception e)
        {
            // Any failure returns the rows read so far; the cursor is closed in finally either
            // way.
            Logger.error(
                PersistentStoreManager.class.getSimpleName(),
                Logger.format(
                    "<--> getDataUsageCursorForPlanRecommendation(error [%s])",
                    e.getMessage()));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return appUsage;
	}

    // -------------------------------------------------------------------------------------------
    private static final String TAG = "PersistentStoreManager";

    
	/*
		WeekDay 0 - 6  Sun - Sat
		Hour 0 - 23
	*/
    @Override
    public final List<RecommenderUsage> getRecommenderUsage(long startTime, long endTime, int sampleRate, UsageCategoryEnum usageCategory)
    {
        // Only telephony categories are handled; any other category, including null, logs an error
        // and returns an empty list.
        if (UsageCategoryEnum.Voice.equals(usageCategory) 
				|| UsageCategoryEnum.Sms.equals(usageCategory)
				|| UsageCategoryEnum.Mms.equals(usageCategory)
				|| UsageCategoryEnum.Message.equals(usageCategory))
        {
            Cursor usageCursor = null;
            List<RecommenderUsage> usageList = new ArrayList<RecommenderUsage>();
            try
            {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();

                StringBuilder usageQuery = new StringBuilder();
                usageQuery.append("SELECT ");
                // With sampleRate above 1, each row is rounded up to whole samples before summing:
                // sampleRate 60 and a value of 61 give 61/60.0 + 0.99 = 2.0067, cast to 2. Writing
                // the rate as a double keeps the division from being an integer one.
                if (sampleRate > 1) 
                {
                    // The sample rate is written as a real number so each usage is rounded up per sample
                    usageQuery.append("SUM(CAST(u.ingress_usage / ");
                    usageQuery.append((double) sampleRate);
                    usageQuery.append(" + 0.99 as integer)) AS ");
                    usageQuery.append("ingress_usage");
                    usageQuery.append(", SUM(CAST(u.egress_usage / ");
                    usageQuery.append((double) sampleRate);
                    usageQuery.append(" + 0.99 as integer)) AS ");
                    usageQuery.append("egress_usage");
                }
                else
                {
                    usageQuery.append("SUM(u.ingress_usage) AS ");
                    usageQuery.append("ingress_usage");
                    usageQuery.append(", SUM(u.egress_usage) AS ");
                    usageQuery.append("egress_usage");
                }
                
                // Weekday and hour are taken in the device's local time
                usageQuery.append(", strftime('%w', ((u.timestamp / 1000) + u.time_zone_offset), 'unixepoch') AS ");
                usageQuery.append("weekday");
                usageQuery.append(", strftime('%H', ((u.timestamp / 1000) + u.time_zone_offset), 'unixepoch') AS ");
                usageQuery.append("hour");
                usageQuery.append(", pn.id AS ");
                usageQuery.append("phone_number_id");
                usageQuery.append(String.format(", mcc AS %s ", "mcc"));
                // The inner join keeps only usage with a phone number; the mobile network is a
                // left join, so mcc is null for rows without one.
                usageQuery.append(" FROM usage AS u JOIN phone_number AS pn ON u.phone_number_id = pn.id ");
				usageQuery.append(" LEFT JOIN mobile_network AS mn ON mn.id = u.mobile_network_id ");
                usageQuery.append("WHERE u.timestamp >= ");
                usageQuery.append(startTime);
                usageQuery.append(" AND u.timestamp < ");
                usageQuery.append(endTime);
                // Message covers both SMS and MMS rows.
                if(UsageCategoryEnum.Message.equals(usageCategory))
                {
                    usageQuery.append(" AND u.usage_category IN");
                    usageQuery.append(" (");
                    usageQuery.append(UsageCategoryEnum.Sms.ordinal());
                    usageQuery.append(", ");
                    usageQuery.append(UsageCategoryEnum.Mms.ordinal());
                    usageQuery.append(")");
                }
                else
                {
                    usageQuery.append(" AND u.usage_category = ");
                    usageQuery.append(usageCategory.ordinal());
                }
                // Short codes and toll-free numbers are excluded.
                usageQuery.append(" AND pn.is_short_code = 0 ");
                usageQuery.append(" AND pn.is_toll_free = 0 ");
                // Grouped by number, weekday and hour; phone_number_id and mcc come from one row
                // of each group.
                usageQuery.append("GROUP BY ");
                usageQuery.append("pn.number, ");
                usageQuery.append("weekday");
                usageQuery.append(", ");
                usageQuery.append("hour");
                usageCursor = db.rawQuery(usageQuery.toString(), null);

                if (usageCursor.moveToFirst()) 
                {
                    while (!usageCursor.isAfterLast())
                    {
                        // Column 4, the phone number id, is passed as an int in the place where
                        // the app variant passes the app name; egress comes before ingress as
                        // there.
                        RecommenderUsage ru = new RecommenderUsage(usageCursor.getLong(1), usageCursor.getLong(0), usageCursor.getString(5), usageCursor.getInt(4), usageCursor.getInt(2), Integer.parseInt(usageCursor.getString(3)));
                        usageList.add(ru);
                        usageCursor.moveToNext();
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error(TAG, Logger.format("<--> getTelephonyUsageCursorForPlanRecommendation(error [%s])", e.getMessage()));
            }
            finally
            {
                if (usageCursor != null)
                    usageCursor.close();
            }
            return usageList;
        }
        else
        {
			Logger.error(TAG, "Unsupported UsageCategoryEnum: " + (usageCategory == null ? "null" : usageCategory.name()));
            return new ArrayList<RecommenderUsage>();
        }
    }
    
    @Override
    public final long getUsageTotalSince(Date startDate) 
    {
        long earliestUsageMoment = -1;
        
        try 
        {
            // The plan is the first Mobile-mode config from PlanConfigRepository; an empty list
            // throws IndexOutOfBoundsException, which the SQLException catch does not handle.
            IPlanConfig defaultPlanConfig = new PlanConfigRepository(engine.getServiceConfig()).getPlanConfigsByMode(PlanModeTypeEnum.Mobile).get(0);          
            
            // Yields the earliest Data usage timestamp at or after startDate on that plan, or -1
            // when there is none or the query fails.
            QueryBuilder builder = databaseHelper.getUsageDao().queryBuilder();
            builder.selectRaw("MIN(timestamp)");
            Where where = builder.where();
            where.eq("usage_category", UsageCategoryEnum.Data);
            where.and();
            where.ge("timestamp", startDate);
            where.and();
            where.eq("plan_config_id", defaultPlanConfig.getId());
            String queryString = builder.prepareStatementString();            
            String[] result = databaseHelper.getUsageDao().queryRaw(queryString).getFirstResult();
        
            if (result != null && result[0] != null)
                earliestUsageMoment = Long.parseLong(result[0]);     
            else
                earliestUsageMoment = -1;
            
            Logger.format("<--> fetchFirstUsageMoment(%s)", earliestUsageMoment);
        }
        catch (SQLException e) 
        {
            Logger.error(TAG, Logger.format("<--> fetchFirstUsageMoment(error [%s])", e.getMessage()));
        }
        
        return earliestUsageMoment;
    }

    @Override
    public final long sumUsageForPlan(IPlanConfig planConfig, UsageCategoryEnum usageCategoryEnum)
    {
        // Periods come from the plan matcher's PlanRecommenderController, running from the UTC
        // midnight of the first usage to today's UTC midnight.
        PlanRecommenderController planUpdater = PlanMatcherManager.getInstance().planUpdater;
        long total = 0;
        long max = 0;
        long newMax = 0;
        long ave = 0;

        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.clear(Calendar.MILLISECOND);
        long firstUsageTime = planUpdater.getFirstUsageTime();
        List<UsagePeriod> periods = null;
        // With no first usage time (0 or less) there are no periods, so the average and the stored
        // maximum are both 0.
        if (firstUsageTime > 0)
        {
            periods = planUpdater.generatePeriods(IntervalDates.
                            getUtcMidnight(new Date(firstUsageTime)).getTime(),
                    IntervalDates.getUtcMidnight(today.getTime()).getTime());
        }

        if (periods != null && periods.size() > 0)
        {
            for (UsagePeriod period : periods)
            {
                // For a shared plan, the sum runs against the engine's default Mobile config; from
                // then on planConfig refers to that default.
                if (planConfig.getIsShared())
                {
                    // Shared plans are measured against the default mobile plan
                    planConfig = engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false);
                }
                // Each period's non-zero-rated total is multiplied by period.scale and truncated
                // to long.
                long periodTotal = (long) (sumUsage(period.start, period.end, Arrays.asList(new PlanConfig[]
                { (PlanConfig) planConfig }), UsageFilterEnum.NonZeroRatedOnly, usageCategoryEnum) * period.scale);
                // Worked example: period totals 100, 200 and 300 give total 600, maximum 300 and
                // average 600 / 3 = 200.
                total += periodTotal;
                newMax = periodTotal;
                max = newMax > max ? newMax : max;
            }

            // average of periods.
            ave = total / periods.size();

        }

        // The maximum is written to the persistent context for Data, Message and Voice; other
        // categories store nothing.
        switch (usageCategoryEnum)
        {
        case Data:
            getContextByKey("max_monthly_data_usage", Long.toString(max));
            break;
        case Message:
            getContextByKey("max_monthly_text_usage", Long.toString(max));
            break;
        case Voice:
            getContextByKey("max_monthly_voice_usage", Long.toString(max));
            break;
        }
        
        // Integer division truncates: totals 100 and 101 over two periods average 100.
        return ave;
    }

    // region: PersistentContexts

    @Override
    public final boolean savePersistentContext(PersistentContext context)
    {
        boolean created = false;
        
        try
        {
            // True only when exactly one row was inserted; a key already stored gets another row,
            // since create does not check for one.
            int rowsChanged = databaseHelper.getPersistentContextDao().create(context);
            created = (rowsChanged == 1);
            Logger.format("<--> createPersistentContext(%s)", new Object[] { context.toString() });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format("<--> createPersistentContext(error [%s])", new Object[] { e.getMessage() }));
        }
        
        return created;
    }    
    
    @Override
    public final PersistentContext getContextByKey(String key, String value)
    {
        // Reads the key, then writes: an existing context gets the new value, a missing one is
        // created, and createOrUpdate saves it.
        PersistentContext context = getContext(key);
        
        if (context == null)
        {
            context = new PersistentContext(key, value);
        }
        else
        {
            context.setValue(value);
        }
        
        try
        {
            Dao.CreateOrUpdateStatus status = databaseHelper.getPersistentContextDao().createOrUpdate(context);
            
            Logger.format("<--> updatePersistentContext(%s,%s => created [%s], updated [%s], rowsChanged [%d] => %s", new Object[] {
                key, 
                value, 
                Boolean.valueOf(status.isCreated()),
                Boolean.valueOf(status.isUpdated()),
                Integer.valueOf(status.getNumLinesChanged()),
                context.toString(),
            });  
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format("<--> updatePersistentContext(error [%s]", new Object[] { e.getMessage() }));     
        }
        
        // The context is returned with the new value even when saving failed.
        return context;
    }

    @Override
    public final PersistentContext getContext(String key)
    {
        PersistentContext context = null;
        
        try
        {
            // Several rows may share a key; the first one found is used.
            List<PersistentContext> contexts = databaseHelper.getPersistentContextDao().queryForEq("key", key);
            
            if (contexts != null && contexts.size() > 0)
            {
                context = contexts.get(0);
            }
            
            Logger.format("<--> fetchPersistentContext(%s => [%s])", new Object[] { key, context == null ? "null" : context.getValue() });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format("<--> fetchPersistentContext(error [%s]", new Object[] { se.getMessage() }));
        }
        
        return context;
    }
    
    @Override
    public final String getStringValue(String key, String defaultValue)
    {
        PersistentContext c = getContext(key);
        return c != null ? c.getValue() : defaultValue;
    }
    
    @Override
    public final boolean getBooleanValue(String key, boolean defaultValue)
    {
        PersistentContext c = getContext(key);
        // parseBoolean is true only for "true" in any letter case, so a stored "1" reads as false.
        return c != null ? Boolean.parseBoolean(c.getValue()) : defaultValue;
    }    
    
    @Override
    public final int getIntValue(String key, int defaultValue) 
    {
        PersistentContext c = getContext(key);
        // A non-numeric stored value throws NumberFormatException, which is not caught here.
        return c != null ? Integer.parseInt(c.getValue()) : defaultValue;
    }
    
    @Override
    public final long getLongValue(String key, long defaultValue) 
    {
        PersistentContext c = getContext(key);
        // As with the int variant, a non-numeric value throws NumberFormatException.
        return c != null ? Long.parseLong(c.getValue()) : defaultValue;
    }
    
    @Override
    public final List<PersistentContext> getAllContexts()
    {
        List<PersistentContext> contexts = new ArrayList<PersistentContext>();
        
        try
        {
            contexts = databaseHelper.getPersistentContextDao().queryForAll();
            Logger.format("<--> fetchAllPeristentContexts(=> [%d])", new Object[] { Integer.valueOf(contexts.size()) });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format("<--> fetchAllPeristentContexts(error [%s])", new Object[] { e.getMessage() }));
        }

        return contexts;
    }
    
    @Override
    public final void clearContexts()
    {
        try
        {
            DeleteBuilder<PersistentContext, Integer> db = databaseHelper.getPersistentContextDao().deleteBuilder();
            
            // Removes only these seven reporter timing keys; every other context is kept.
            db.where().in(
                "key", 
                new Object[] {
                    "last_checkin_report_time",
                    "last_command_response_time",
                    "last_daily_heartbeat_time",
                    "last_report_attempt_time",
                    "last_usage_report_end_time",
                    "last_usage_report_time",
                    "next_report_retry_interval",
                });
            
            db.delete();
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format("<--> clearReporterStateFromPersistentContext(error [%s])", new Object[] { se.getMessage() }));
        }         
    }
    
    // region: ReporterCheckIns
    
    @Override
    public final boolean hasCheckIn(CheckInReasonEnum reason)
    {
        // Builds a check-in for the engine's current subscriber and OS version, then always
        // inserts it.
        ReporterCheckIn checkIn = new ReporterCheckIn();
        checkIn.subscriber = engine.getSubscriber();
        checkIn.osVersion = AppUtil.getOsVersionString();
        checkIn.reason = reason;
        return insertCheckIn(checkIn);
    }
    
    @Override
    public final boolean removeCheckIn(CheckInReasonEnum reason)
    {
        ReporterCheckIn checkIn = new ReporterCheckIn();
        checkIn.subscriber = engine.getSubscriber();
        checkIn.osVersion = AppUtil.getOsVersionString();
        checkIn.reason = reason;
        // Inserted only when no check-in with the same reason exists yet.
        return insertCheckInIfNotExist(checkIn);
    }
    
    @Override
    public final boolean hasPendingCheckIn(CheckInReasonEnum reason)
    {
        ReporterCheckIn checkIn = new ReporterCheckIn();
        checkIn.subscriber = engine.getSubscriber();
        checkIn.osVersion = AppUtil.getOsVersionString();
        checkIn.reason = reason;
        // Inserted only when the latest check-in of the same on/off pair has a different reason.
        return createCheckInIfChanged(checkIn);
    }
    
    private boolean createCheckInIfChanged(ReporterCheckIn newCheckIn)
    {
        try 
        {
            CheckInReasonEnum pairedReason, oppositeReason;
            QueryBuilder<ReporterCheckIn, Integer> builder = databaseHelper.getReporterCheckInDao().queryBuilder();
            // MAX(timestamp) over both reasons of the pair finds the most recent of them.
            builder.selectRaw("MAX(timestamp)");
            
            CheckInReasonEnum newCheckInReason = newCheckIn.reason;
            Where<ReporterCheckIn, Integer> where = builder.where();
            switch(newCheckInReason)
            {            
                case PhoneStatePermissionGranted:
                case PhoneStatePermissionNotGranted:
                    // Both reasons of a pair are queried together, so a new Granted is compared
                    // with whichever of Granted or NotGranted was stored last.
                    pairedReason = CheckInReasonEnum.PhoneStatePermissionGranted;
                    oppositeReason = CheckInReasonEnum.PhoneStatePermissionNotGranted;
                    where.eq("reason", pairedReason).or().eq("reason", oppositeReason);
                    break;
                case UsageStatsPermissionGranted:
                case UsageStatsPermissionNotGranted:
                    pairedReason = CheckInReasonEnum.UsageStatsPermissionGranted;
                    oppositeReason = CheckInReasonEnum.UsageStatsPermissionNotGranted;
                    where.eq("reason", pairedReason).or().eq("reason", oppositeReason);
                    break;
                case PersistentNotificationOn:
                case PersistentNotificationOff:
                    pairedReason = CheckInReasonEnum.PersistentNotificationOn;
                    oppositeReason = CheckInReasonEnum.PersistentNotificationOff;
                    where.eq("reason", pairedReason).or().eq("reason", oppositeReason);
                    break;
                case LocationOn:
                case LocationOff:
                    pairedReason = CheckInReasonEnum.LocationOn;
                    oppositeReason = CheckInReasonEnum.LocationOff;
                    where.eq("reason", pairedReason).or().eq("reason", oppositeReason);
                    break;
                default:
                    break;
                
            }
            builder.setWhere(where);
            GenericRawResults<String[]> queryResults = builder.queryRaw();
            String[] columns = queryResults.getFirstResult();

            // With no stored check-in of the pair, the new one is inserted.
            if(columns.length == 0 || columns[0] == null)
            {
                //reason does not exist as there is no max timestamp, create it.
                return insertCheckIn(newCheckIn);
            }
            else
            {
                QueryBuilder<ReporterCheckIn, Integer> reasonBuilder = databaseHelper.getReporterCheckInDao().queryBuilder();
                // The latest row is found again by its exact timestamp; if two rows share it,
                // queryForFirst takes one of them.
                reasonBuilder.where().eq("timestamp", new Date(Long.parseLong(columns[0])));

                ReporterCheckIn reporterCheckIn = reasonBuilder.queryForFirst();

                CheckInReasonEnum reporterReason = reporterCheckIn.reason;
                // Example: latest stored LocationOn and new LocationOff inserts a row; a new
                // LocationOn instead returns false without inserting.
                boolean hasValueChanged = !reporterReason.equals(newCheckIn.reason);
                if(hasValueChanged)
                {
                    return insertCheckIn(newCheckIn);
                }
            }

        }
        catch (Exception e)
        {
            Logger.error(TAG, Logger.format("<--> createLocationReporterCheckIn(error [%s])", new Object[] { e.getMessage() })); 
        }
        // False covers both an unchanged reason and an error.
        return false;
    }
    
    private boolean insertCheckIn(ReporterCheckIn checkIn)
    {
        boolean created = false;
        
        try
        {
            int rowsChanged = databaseHelper.getReporterCheckInDao().create(checkIn);            
            // True only when exactly one row was inserted.
            created = (rowsChanged == 1);
            Logger.format("<--> createReporterCheckIn(%s)", new Object[] { checkIn.toString() });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format("<--> createReporterCheckIn(error [%s])", new Object[] { se.getMessage() }));
        }
        
        return created;
    }
    
    private boolean insertCheckInIfNotExist(ReporterCheckIn checkIn)
    {
        boolean created = false;
        
        try
        {
            // Any stored row with this reason, whatever its subscriber or status, blocks the
            // insert.
            List<ReporterCheckIn> result = databaseHelper.getReporterCheckInDao().queryForEq("reason",checkIn.reason);
            if(result.size() == 0)
            {
                int rowsChanged = databaseHelper.getReporterCheckInDao().create(checkIn);
                created = (rowsChanged == 1);
                Logger.format("<--> createReporterCheckInIfNotExist(%s)", new Object[] { checkIn.toString() });
            }
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format("<--> createReporterCheckInIfNotExist(error [%s])", new Object[] { se.getMessage() }));
        }

        return created;
    }
    
    @Override
    public final boolean saveCheckIn(ReporterCheckIn checkIn)
    {
        boolean updated = false;
        
        try
        {
            // Update is matched by id.
            int rowsChanged = databaseHelper.getReporterCheckInDao().update(checkIn);          
            updated = (rowsChanged == 1);
            Logger.format("<--> updateReporterCheckIn(%s)", new Object[] { checkIn.toString() });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format("<--> updateReporterCheckIn(error [%s])", new Object[] { se.getMessage() }));
        }
        
        return updated;
    }

    @Override
    public final List<ReporterCheckIn> getAllCheckIns()
    {
        List<ReporterCheckIn> checkIns = null;
        
        try
        {
            // Returns the check-ins whose status is Pending; an error gives an empty list rather
            // than null.
            checkIns = databaseHelper.getReporterCheckInDao().queryForEq("status", CheckInStatusEnum.Pending);
            
            Logger.format("<--> fetchPendingCheckIns(%s => [%d])", new Object[] { CheckInStatusEnum.Pending.name(), Integer.valueOf(checkIns.size()) });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format("<--> fetchPendingCheckIns(error [%s])", new Object[] { se.getMessage() }));        
            checkIns = new ArrayList<ReporterCheckIn>();
        }
        
        return checkIns;
    }
    
    @Override
    public final List<ReporterCheckIn> getPendingCheckIns()
    {
        List<ReporterCheckIn> checkIns = null;
        
        try
        {
            // Returns the check-ins whose status is Sending; an error gives an empty list.
            checkIns = databaseHelper.getReporterCheckInDao().queryForEq("status", CheckInStatusEnum.Sending);
            
            Logger.format("<--> fetchPendingCheckIns(%s => [%d])", new Object[] { CheckInStatusEnum.Sending.name(), Integer.valueOf(checkIns.size()) });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format("<--> fetchPendingCheckIns(error [%s])", new Object[] { se.getMessage() }));        
            checkIns = new ArrayList<ReporterCheckIn>();
        }
        
        return checkIns;
    }

    @Override
    public final CheckInReasonEnum getLastCheckInReason()
    {
        CheckInReasonEnum reason = null;
        
        try
        {
            QueryBuilder<ReporterCheckIn, Integer> builder = databaseHelper.getReporterCheckInDao().queryBuilder();

            // Only the three stats-attribution reasons are considered; the newest by timestamp
            // wins, and null comes back when none is stored.
            Where<ReporterCheckIn, Integer> where = builder.where();
            where.or(
                where.eq("reason", CheckInReasonEnum.PhoenixAppStatsAttribution),
                where.eq("reason", CheckInReasonEnum.PrePhoenixAppStatsAttribution),
                where.eq("reason", CheckInReasonEnum.NetworkStatsAttribution));
            
            builder.orderBy("timestamp", false);
            
            ReporterCheckIn checkIn = builder.queryForFirst();
            
            reason = (checkIn != null ? checkIn.reason : null);
            
            Logger.format("<--> fetchLastStatsCheckIn(%s)", new Object[] { reason == null ? "null" : reason.name() });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format("<--> fetchLastStatsCheckIn(error [%s])", new Object[] { se.getMessage() }));       

        }
        
        return reason;
    }
    
    // endregion: ReporterCheckIns
    
    // region: UpgradeMappings
    
    public final boolean createUpgradeMappings(final List<UpgradeMapping> mappings)
    {
        boolean created = false;
        
        try
        {   
            final Dao<UpgradeMapping, Integer> dao = databaseHelper.getUpgradeMappingDao();
            
            Callable<Integer> callable = new Callable<Integer>() 
            {
                @Override
                public Integer call() throws Exception 
                {
                    int total = 0;
                    for (UpgradeMapping mapping : mappings)
                    { 
                        total += dao.create(mapping);
                    }
                    return Integer.valueOf(total);
                }
            };
            
            // True only when every mapping inserted one row; an empty list gives 0 == 0 and so
            // true.
            int count = dao.callBatchTasks(callable);
            created = (mappings.size() == count);
            
            Logger.format("<--> createUpgradeMappings(%s)", new Object[] { String.valueOf(created) });               
        }
        catch (Exception e)
        {
            Logger.error(TAG, Logger.format("<--> createUpgradeMappings(error [%s])", new Object[] { e.getMessage() }));                        
        }
        
        return created;
    }
    
    public final Map<String, Integer> fetchUpgradeMappings()
    {
        Map<String, Integer> mappings = new HashMap<String, Integer>();
        
        try
        {
            for (UpgradeMapping m : databaseHelper.getUpgradeMappingDao().queryForAll())
            {
                // Keys map to new ids; a key stored twice keeps the id of the row read last.
                mappings.put(m.key, m.newId);
            }
                
            Logger.format("<--> fetchUpgradeMappings([%d])", new Object[] { mappings.size() });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format("<--> fetchUpgradeMappings(error [%s])", new Object [] { e.getMessage() }));
        }
        
        return mappings;
    }
    
    @Override
    public final boolean isEnabled()
    {
        boolean cleared = true;
        
        try
        {
            // Deletes every upgrade mapping row; the result is true unless the delete throws, so
            // an empty table also gives true.
            int rowsChanged = databaseHelper.getUpgradeMappingDao().deleteBuilder().delete();
            Logger.format("<--> deleteUpgradeMappings([%d])", new Object[] { Integer.valueOf(rowsChanged ) });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format("<--> deleteUpgradeMappings(error [%s])", new Object[] { e.getMessage() }));
            cleared = false;
        }  
        
        return cleared;
    }
    
    // region: ScreenSessions
    
    @Override
    public final boolean saveScreenSession(ScreenSession session)
    {
        boolean created = false;
        
        try
        {
            int rowsChanged = databaseHelper.getScreenSessionDao().create(session);
            // True only when exactly one row was inserted.
            created = (rowsChanged == 1);
            Logger.format("<--> createScreenSession(%s)", new Object[] { String.valueOf(created) });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format("<--> createScreenSession(error [%s])", new Object[] { e.getMessage() }));
        }
        
        return created;
    }
    
    @Override
    public final boolean updateScreenSession(ScreenSession session)
    {
        boolean updated = false;
        
        try
        {
            int rowsChanged = databaseHelper.getScreenSessionDao().update(session);
            // Update is matched by id.
            updated = (rowsChanged == 1);
            Logger.format("<--> updateScreenSession(%s)", new Object[] { String.valueOf(updated) });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format("<--> updateScreenSession(error [%s])", new Object[] { e.getMessage() }));
        }
        
        return updated;
    }
    
    // endregion: ScreenSessions         

    // -------------------------------------------------------------------------------------------
    /**
     * 
     * The persistent store manager handles the persistence of engine objects.
     *        
     */

    @Override
    public final boolean removeSharedPlan(SharedPlanPlanConfig sharedPlanPlanConfig)
    {
        boolean result = false;

        try
        {
            /* Get new SharedPlanPlanConfig query builder */
            final QueryBuilder<SharedPlanPlanConfig, Integer> sharedPlanPlanConfigQueryBuilder = 
                    databaseHelper.getSharedPlanPlanConfigDao().queryBuilder();
            
            /* Add id clause */
            sharedPlanPlanConfigQueryBuilder.where().eq("id", sharedPlanPlanConfig.getId());
            
            /* Fetch a SharedPlanPlanConfig if one is found */
            SharedPlanPlanConfig foundSharedPlanPlanConfig = sharedPlanPlanConfigQueryBuilder.queryForFirst();

            Logger.format("<--> checkForSharedPlanPlanConfigExistence(%d => [%s])", sharedPlanPlanConfig.getId(), 
                            String.valueOf(foundSharedPlanPlanConfig != null));            
            
            // True when a row with this id exists; the row itself is not changed.
            result = (foundSharedPlanPlanConfig != null);
        }
        catch (SQLException e)
        {
         
            Logger.error("PersistentStoreManager", Logger.format("<--> checkForSharedPlanPlanConfigExistence(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final long getSharedPlanUsage(long startDate, long endDate, SharedPlanGroup sharedPlanGroup)
    {
        long result = 0L;

        try
        {
            final Dao sharedPlanUsageDao = databaseHelper.getSharedPlanUsageDao();
            
            /* Get new usage sum builder */
            final QueryBuilder usageQueryBuilder = sharedPlanUsageDao.queryBuilder();
            
            /* Get new SharedPlanDevice query builder */
            final QueryBuilder<SharedPlanDevice, Integer> deviceQueryBuilder = databaseHelper.getSharedPlanDeviceDao().queryBuilder();
                        
            /* Get new SharedPlanUser query builder */
            final QueryBuilder<SharedPlanUser, Integer> userQueryBuilder = databaseHelper.getSharedPlanUserDao().queryBuilder();
            
            /* Add Group clause */
            userQueryBuilder.where().eq("shared_plan_group_id", sharedPlanGroup);
            
            /* Add joins */
            deviceQueryBuilder.where().in("shared_plan_user_id", new ColumnArg("shared_plan_user", "id"));
            
            /* Append date range constraints */
            Where usageWhere = usageQueryBuilder.where();
            // The device query is tied to shared_plan_user rows and the user query limits those to
            // the group, so with the joins only usage of devices of this group's users in
            // [startDate, endDate) is summed.
            usageWhere.and( usageWhere.in("shared_plan_device_id", 
                                            new ColumnArg("shared_plan_device", "id")),
                             /* Add Date Range Filters */
                             usageWhere.ge("timestamp", new Date(startDate)),
                             usageWhere.lt("timestamp", new Date(endDate)));
            
            /* Join the device query to the usage query */
            usageQueryBuilder.join(deviceQueryBuilder.join(userQueryBuilder));
            
            /* Specify a Select Raw on the SUM(usage) column */
            usageQueryBuilder.selectRaw("SUM(usage)");
            
            // The untyped DAO returns String[] rows, hence the cast.
            final String[] selectRaw = (String[]) sharedPlanUsageDao.queryRaw(
                                                usageQueryBuilder.prepareStatementString()).getFirstResult();
            
            // SUM over no rows is null, leaving the result at 0.
            if (selectRaw != null && selectRaw[0] != null)
            {
                result += Long.parseLong(selectRaw[0]);
            }
            
            Logger.format("<--> fetchTotalSharedPlanUsageForGroup(%d,%d,%d => [%d])", 
                            startDate, endDate, sharedPlanGroup.getId(), 
                            result);
            
        }
        catch (SQLException e)
        {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchTotalSharedPlanUsageForGroup(error [%s])", e.getMessage()));
        }
        return result;
    }

    @Override
    public final long getSharedPlanUsage(long startDate, long endDate)
    {
        long result = 0;   
        
        try
        {
            final Dao sharedPlanUsageDao = databaseHelper.getSharedPlanUsageDao();
            
            /* Get new usage sum builder */
            final QueryBuilder usageQueryBuilder = sharedPlanUsageDao.queryBuilder();
                        
            /* Append device & date range constraints */
            Where usageWhere = usageQueryBuilder.where();
            // Only usage with no device is summed; the log prints -1 in place of a device.
            usageWhere.and( /* Add Date Range Filters */
                             usageWhere.ge("timestamp", new Date(startDate)),
                             usageWhere.lt("timestamp", new Date(endDate)),
                             usageWhere.isNull("shared_plan_device_id"));
            
            /* Specify a Select Raw on the SUM(usage) column */
            usageQueryBuilder.selectRaw("SUM(usage)");
            
            final String[] selectRaw = (String[]) sharedPlanUsageDao.queryRaw(
                                                usageQueryBuilder.prepareStatementString()).getFirstResult();
            
            if (selectRaw != null && selectRaw[0] != null)
            {
                result += Long.parseLong(selectRaw[0]);
            }
            
            Logger.format("<--> fetchTotalSharedPlanUsageForDevice(%d,%d,%d => [%d])", 
                            startDate, endDate, -1, 
                            result);
            
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> fetchTotalSharedPlanUsageForDevice(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final boolean saveAlertRule(SharedPlanAlertRule sharedPlanAlertRule)
    {
        boolean result = false;
     
        try
        {
            /* Create a SharedPlanAlertRule object */
            final int created = databaseHelper.getSharedPlanAlertRuleDao().create(sharedPlanAlertRule);
            
            Logger.format("<--> createSharedPlanAlertRule(%s)", sharedPlanAlertRule.toString());
            
            // True only when exactly one row was inserted; listeners are notified whenever create
            // did not throw.
            result = (created == 1);
            
            /* Notify! */
            databaseHelper.notifyAlertRuleChanged(sharedPlanAlertRule);
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> createSharedPlanAlertRule(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final boolean removeAlertRule(SharedPlanAlertRule sharedPlanAlertRule)
    {
        boolean result = false;
     
        try
        {
            final int updated = databaseHelper.getSharedPlanAlertRuleDao().update(sharedPlanAlertRule);
            
            Logger.format("<--> updateSharedPlanAlertRule(%s)", sharedPlanAlertRule.toString());
            
            result = (updated == 1);
            
            /* Notify! */
            databaseHelper.notifyAlertRuleChanged(sharedPlanAlertRule);
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> updateSharedPlanAlertRule(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    /**
     * Writes the rule's current fields over its stored row, as removeAlertRule does.
     */
    @Override
    public final boolean updateAlertRule(SharedPlanAlertRule sharedPlanAlertRule)
    {
        return removeAlertRule(sharedPlanAlertRule);
    }

    @Override
    public final boolean deleteAlertRule(final SharedPlanAlertRule sharedPlanAlertRule)
    {
        boolean result = false;
     
        try
        {
            // Same order as the plain rule delete: triggered alerts first, then the rule, inside
            // one transaction.
            result = TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    final Dao<SharedPlanTriggeredAlert, Integer> triggereDalertquery = 
                                                        databaseHelper.getSharedPlanTriggeredAlertDao();
                    
                    /* Better check and see if triggered alerts exist for this rule */
                    DeleteBuilder<SharedPlanTriggeredAlert,Integer> deleteBuilder = triggereDalertquery.deleteBuilder();
                    
                    /* Specify the constraints */
                    deleteBuilder.where().eq("shared_plan_alert_rule_id", sharedPlanAlertRule);
                    
                    /* Delete related TriggeredAlert rows */
                    final int deletedTriggeredAlerts = deleteBuilder.delete();
                    
                    /* Delete the rule row */
                    final int deletedRows = databaseHelper.getSharedPlanAlertRuleDao().delete(sharedPlanAlertRule);
                    
                    Logger.format("<--> deleteSharedPlanAlertRule(Id [%d] => TriggeredAlerts [%d], Rule [%d])", sharedPlanAlertRule.getId(),
                                    deletedTriggeredAlerts, deletedRows);
                    
                    
                    /* Notify! */
                    databaseHelper.notifyAlertRuleChanged(sharedPlanAlertRule);
                    
                    // Only the rule's own row count decides the result.
                    return (deletedRows == 1);
                }
            });
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> deleteSharedPlanAlertRule(Id [%d], Error [%s])", sharedPlanAlertRule.getId(), e.getMessage()));
        }
        
        // After an error this stays false, and listeners were notified only if both deletes had
        // already run.
        return result;
    }

    @Override
    public final List<SharedPlanAlertRule> getAlertRulesForSubscriber(MobileSubscriber mobileSubscriber)
    {
        List<SharedPlanAlertRule> rules = new ArrayList<SharedPlanAlertRule>();
        
        try
        {
            /* Get new query builders */
            final QueryBuilder<SharedPlanAlertRule, Integer> sharedPlanAlertRuleQueryBuilder = 
                    databaseHelper.getSharedPlanAlertRuleDao().queryBuilder();
            final QueryBuilder<SharedPlanPlanConfig, Integer> sharedPlanPlanConfigQueryBuilder = 
                    databaseHelper.getSharedPlanPlanConfigDao().queryBuilder();
            final QueryBuilder<SharedPlanGroup, Integer> sharedPlanGroupQueryBuilder = 
                    databaseHelper.getSharedPlanGroupDao().queryBuilder();
            
            /* Add subscriber clause */
            sharedPlanGroupQueryBuilder.where().eq("mobile_subscriber_id", mobileSubscriber);
            
            /* Add joins */
            sharedPlanPlanConfigQueryBuilder.where().in("shared_plan_group_id", new ColumnArg("shared_plan_group", "id"));
            sharedPlanAlertRuleQueryBuilder.where().in("shared_plan_plan_config_id", new ColumnArg("shared_plan_plan_config", "id"));
            
            // Rules are joined to shared plan configs and those to the subscriber's groups; the
            // ColumnArg clauses tie each level's foreign key to the joined table's id.
            sharedPlanAlertRuleQueryBuilder.join(sharedPlanPlanConfigQueryBuilder.join(sharedPlanGroupQueryBuilder));
            
            /* Issue the query */
            rules = sharedPlanAlertRuleQueryBuilder.query();
            
            Logger.format("<--> fetchSharedPlanAlertRulesForMobileSubscriber(%d => [%d])", mobileSubscriber.getId(), rules.size());
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> fetchSharedPlanAlertRulesForMobileSubscriber(error [%s])", e.getMessage()));
        }
        
        return rules;
    }

    @Override
    public final List<SharedPlanAlertRule> getAlertRules(SharedPlanPlanConfig sharedPlanPlanConfig)
    {
        List<SharedPlanAlertRule> rules = new ArrayList<SharedPlanAlertRule>();
        
        try
        {
            /* Get new query builder */
            final QueryBuilder<SharedPlanAlertRule, Integer> sharedPlanAlertRuleQueryBuilder = 
                                                            databaseHelper.getSharedPlanAlertRuleDao().queryBuilder();
            /* Add constraint */
            sharedPlanAlertRuleQueryBuilder.where().eq("shared_plan_plan_config_id", sharedPlanPlanConfig);
            
            /* Issue the query */
            rules = sharedPlanAlertRuleQueryBuilder.query();
            
            Logger.format("<--> fetchSharedPlanAlertRulesForSharedPlanConfig(%d => [%d])", sharedPlanPlanConfig.getId(), rules.size());
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> fetchSharedPlanAlertRulesForSharedPlanConfig(error [%s])", e.getMessage()));
        }
        
        return rules;
    }

    @Override
    public final SharedPlanAlertRule getAlertRule(SharedPlanPlanConfig sharedPlanPlanConfig, String name)
    {
        SharedPlanAlertRule result = null;
        
        try
        {
            /* Get new query builder */
            final QueryBuilder<SharedPlanAlertRule, Integer> sharedPlanAlertRuleQueryBuilder = 
                                                            databaseHelper.getSharedPlanAlertRuleDao().queryBuilder();
            /* Add constraints */
            Where<SharedPlanAlertRule,Integer> alertRuleWhere = sharedPlanAlertRuleQueryBuilder.where();
            // Both the shared plan config and the exact name must match.
            alertRuleWhere.and(alertRuleWhere.eq("shared_plan_plan_config_id", sharedPlanPlanConfig), 
                            alertRuleWhere.eq("name", name));
            
            /* Issue the query */
            result = sharedPlanAlertRuleQueryBuilder.queryForFirst();
            
            Logger.format("<--> fetchSharedPlanAlertRuleForSharedPlanConfigByName(%d,%s => [%s])", sharedPlanPlanConfig.getId(), name, 
                            ((result == null) ? "null" : result.toString()));
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> fetchSharedPlanAlertRuleForSharedPlanConfigByName(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final boolean saveTriggeredAlert(SharedPlanTriggeredAlert sharedPlanTriggeredAlert)
    {
        boolean result = false;
     
        try
        {
            /* Create a SharedPlanTriggeredAlert object */
            final int createdCount = databaseHelper.getSharedPlanTriggeredAlertDao().create(sharedPlanTriggeredAlert);
            
            Logger.format("<--> createSharedPlanTriggeredAlert(%s)", sharedPlanTriggeredAlert.toString());
            
            result = (createdCount == 1);
            
            /* Notify! */
            databaseHelper.notifyTriggeredAlertChanged(sharedPlanTriggeredAlert);
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> createSharedPlanTriggeredAlert(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final boolean removeTriggeredAlert(SharedPlanTriggeredAlert sharedPlanTriggeredAlert)
    {
        boolean result = false;
     
        try
        {
            final int deleteCount = databaseHelper.getSharedPlanTriggeredAlertDao().delete(sharedPlanTriggeredAlert);
            
            Logger.format("<--> deleteSharedPlanTriggeredAlert(%s)", sharedPlanTriggeredAlert.toString());
            
            // Deletion sends no notification, unlike create and update.
            result = (deleteCount == 1);
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> deleteSharedPlanTriggeredAlert(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final boolean updateTriggeredAlert(SharedPlanTriggeredAlert sharedPlanTriggeredAlert)
    {
        boolean result = false;
     
        try
        {
            final int updateCount = databaseHelper.getSharedPlanTriggeredAlertDao().update(sharedPlanTriggeredAlert);
            
            Logger.format("<--> updateSharedPlanTriggeredAlert(%s)", sharedPlanTriggeredAlert.toString());
            
            result = (updateCount == 1);
            
            /* Notify! */
            databaseHelper.notifyTriggeredAlertChanged(sharedPlanTriggeredAlert);
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> updateSharedPlanTriggeredAlert(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final List<SharedPlanTriggeredAlert> getTriggeredAlerts(SharedPlanAlertRule sharedPlanAlertRule, long startDate, long endDate)
    {
        List<SharedPlanTriggeredAlert> result = new ArrayList<SharedPlanTriggeredAlert>();
        
        try
        {
            /* Get new query builder */
            final QueryBuilder<SharedPlanTriggeredAlert, Integer> triggeredAlertQueryBuilder = 
                    databaseHelper.getSharedPlanTriggeredAlertDao().queryBuilder();
            
            /* Append date range constraints */
            Where<SharedPlanTriggeredAlert,Integer> alertRuleWhere = triggeredAlertQueryBuilder.where();
            // The range is half-open: startDate inclusive, endDate exclusive.
            alertRuleWhere.and( 
                            alertRuleWhere.eq("shared_plan_alert_rule_id", sharedPlanAlertRule), 
                            
                            /* Add Date Range Filters */
                            alertRuleWhere.ge("timestamp", new Date(startDate)),
                            alertRuleWhere.lt("timestamp", new Date(endDate))
                        );
            
            /* Issue the query */
            result = triggeredAlertQueryBuilder.query();
            
            Logger.format("<--> fetchSharedPlanTriggeredAlertsForSharedPlanAlertRuleByDateRange(%d,%d,%d => [%d])", 
                            sharedPlanAlertRule.getId(), startDate, endDate,
                            result.size());
            
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> fetchSharedPlanTriggeredAlertsForSharedPlanAlertRuleByDateRange(error [%s])", e.getMessage()));
        }
        
        return result;   
        
    }

    @Override
    public final boolean arePlansLinked(final IPlanConfig planConfig, final boolean retainLegacyAlertRules,
                                        final IPlanConfig newPlanConfig)
    {
        boolean result = false;
        
        try
        {
            // All deletes and copies run in one transaction; any exception rolls them back and
            // false is returned.
            result = TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    /* IPlanConfig is PlanConfig */
                    if (!planConfig.getIsShared())
                    {
                        /* PlanConfig */
                        final Dao<AlertRule, Integer> alertRuleDao = databaseHelper.getAlertRuleDao();
                        final Dao<TriggeredAlert,Integer> triggeredAlertDao = databaseHelper.getTriggeredAlertDao();
                        
                        // A non-shared IPlanConfig is cast to PlanConfig to match the foreign
                        // column.
                        List<AlertRule> alertRules = alertRuleDao.queryBuilder().where().eq("plan_config_id", (PlanConfig) planConfig).query();
                        
                        List<AlertRule> legacyAlertRules = new ArrayList<AlertRule>();
                                                                        
                        /* Removing Alert Rules & TriggeredAlerts requires purging triggered alerts */
                        for (AlertRule alertRule : alertRules)
                        {
                            /*
                             * If we are retaining legacy alerts and we have legacy
                             * alerts add them to the legacyAlertRules list
                             */
                            if (retainLegacyAlertRules && 
                                (alertRule.getRuleName().endsWith(AlertRuleNames.LEGACY_RULE_PLAN_LOWER.label) ||
                                 alertRule.getRuleName().endsWith(AlertRuleNames.LEGACY_RULE_PLAN_UPPER.label)))
                            {
                                // A rule counts as legacy when its name ends with one of the two
                                // legacy labels; it is kept for copying only when
                                // retainLegacyAlertRules is true.
                                legacyAlertRules.add(alertRule);
                            }
                            
                            /*
                             * Better check and see if triggered alerts exist for this rule
                             */ 
                            final DeleteBuilder<TriggeredAlert,Integer> deleteBuilder = triggeredAlertDao.deleteBuilder();
                            
                            // Triggered alerts are removed rule by rule before the rules
                            // themselves.
                            deleteBuilder.where().eq("alert_rule_id", alertRule);
                            
                            /* Delete related TriggeredAlert rows */
                            deleteBuilder.delete();   
                        }
                        
                        /*
                         * Add Legacy Alert Rules as new Shared Plan Alert Rules
                         */
                        if (legacyAlertRules.size() > 0 && newPlanConfig.getIsShared())
                        {
                            // Legacy rules are copied only when the new plan is shared; otherwise
                            // they are deleted with the rest.
                            final Dao<SharedPlanAlertRule, Integer> sharedPlanAlertRuleDao = databaseHelper.getSharedPlanAlertRuleDao();
                            
                            for (AlertRule legacyAlertRule : legacyAlertRules)
                            {
                                // The copy is built from the old rule and attached to the new
                                // shared plan config, then stored as a new row.
                                final SharedPlanAlertRule sharedPlanAlertRule = new SharedPlanAlertRule
                                                                                    (((SharedPlanPlanConfig) newPlanConfig), 
                                                                                    legacyAlertRule);
                                
                                sharedPlanAlertRuleDao.create(sharedPlanAlertRule);
                            }
                        }
                        
                        /* Delete original plan alert rules */
                        final DeleteBuilder<AlertRule,Integer> deleteBuilder = alertRuleDao.deleteBuilder();
                        
                        // All rules of the plan, legacy ones included, are then deleted.
                        deleteBuilder.where().eq("plan_config_id", (PlanConfig) planConfig);
                        
                        deleteBuilder.delete();             
                    }
                    
                    /* IPlanConfig is SharedPlanPlanConfig */
                    else
                    {
                        // A shared plan gets no legacy copying; its rules and their triggered
                        // alerts are simply removed.
                        final Dao<SharedPlanAlertRule, Integer> alertRuleDao = databaseHelper.getSharedPlanAlertRuleDao();
                        final Dao<SharedPlanTriggeredAlert,Integer> triggeredAlertDao = databaseHelper.getSharedPlanTriggeredAlertDao();
                        
                        List<SharedPlanAlertRule> alertRules = alertRuleDao.queryBuilder().where().eq("shared_plan_plan_config_id", 
                                        ((SharedPlanPlanConfig) planConfig)).query();
                        
                        /* Delete TriggeredAlerts for each AlertRule */
                        for (SharedPlanAlertRule alertRule : alertRules)
                        {
                            /*
                             * Better check and see if triggered alerts exist for this rule
                             */ 
                            final DeleteBuilder<SharedPlanTriggeredAlert,Integer> deleteBuilder = triggeredAlertDao.deleteBuilder();
                            
                            deleteBuilder.where().eq("shared_plan_alert_rule_id", alertRule);
                            
                            /* Delete related TriggeredAlert rows */
                            deleteBuilder.delete();   
                        }
                        
                        /* Delete original plan alert rules */
                        final DeleteBuilder<SharedPlanAlertRule,Integer> deleteBuilder = alertRuleDao.deleteBuilder();
                        
                        deleteBuilder.where().eq("shared_plan_plan_config_id", ((SharedPlanPlanConfig) planConfig));
                        
                        deleteBuilder.delete();             
                    }
                    
                    // True once the callable finishes; the number of rows removed is not reported.
                    return true;
                }
            });
            
        }
        catch (Exception e)
        {
            Logger.error("PersistentStoreManager", Logger.format("<--> wipeAlertsAndTriggeredAlertsForPlanConfig(error [%s])", 
                                                            e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final boolean addInstallationEvent(AppInstallationEvent installationEvent)
    {
        boolean result = false;
        
        try
        {
            
            /* Create a App Installation Event object */
            final int createdCount = databaseHelper.getAppInstallationEventDao().create(installationEvent);
            
            Logger.format("<--> createAppInstallationEvent(%s)", installationEvent.toString());
            
            // True only when exactly one row was inserted.
            result = (createdCount == 1);
        }
        catch (SQLException e)
        {
            Logger.error("PersistentStoreManager", Logger.format("<--> createAppInstallationEvent(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final boolean removeInstallationEvent(AppInstallationEvent installationEvent)
    {
        boolean result = false;
        
        try
        {
            /* Delete the installation event object from storage */
            final int deleteCount = databaseHelper.getAppInstallationEventDao().delete(installationEvent);
            
            Logger.format("<--> deleteAppInstallationEvent(%s)", installationEvent.toString());
            
            // Delete is matched by id.
            result = (deleteCount == 1);
        }
        catch (SQLException e)
        {
            Logger.error("PersistentStoreManager", Logger.format("<--> deleteAppInstallationEvent(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final AppInstallationEvent getInstallationEvent(long timestamp, AppVersion appVersion)
    {
        AppInstallationEvent result = null;
        
        try
        {
            /* Get installation event query builder */
            final QueryBuilder<AppInstallationEvent, Integer> appInstallationDao = 
                    databaseHelper.getAppInstallationEventDao().queryBuilder();           
            
            /* Get app version query builder */
            final QueryBuilder appVersionDao = 
                    databaseHelper.getAppVersionDao().queryBuilder();            
            
            /* Add clause */
            appVersionDao.where().eq("app_id", appVersion.getApp());
            
            /* Append date range constraints */
            Where<AppInstallationEvent,Integer> appInstallWhere = appInstallationDao.where();
            // Only events strictly before timestamp, for any version of the same app as
            // appVersion, qualify; the ColumnArg ties each event's version to the joined
            // app_version rows.
            appInstallWhere.and( 
                            
                            /* Add Date Range Filters */
                            appInstallWhere.lt("timestamp", new Date(timestamp)),
                            appInstallWhere.in("app_version_id", new ColumnArg("app_version", "id"))
                        );
            
            /* Limit the number of records to 1 */
            appInstallationDao.orderBy("timestamp", false);
            // Descending order with a limit of 1 picks the latest qualifying event: queryForFirst
            // below adds that LIMIT 1 itself on Android, a second limit(1L) here doubled it.
            
            /* Prepare a join query */
            appInstallationDao.join(appVersionDao);
            
            /* Issue the query & get the only result */
            result = appInstallationDao.queryForFirst();
            
            Logger.format("<--> fetchInstallationEventOnOrBefore(%d,%s => [%s])", 
                            timestamp, appVersion.getApp().getPackageName(),
                            result);
            
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> fetchInstallationEventOnOrBefore(error [%s])", e.getMessage()));
        }
        
        // Null when no event qualifies or the query fails.
        return result;
    }

    @Override
    public final List<AppInstallationEvent> getInstallationEvents(long timestamp)
    {
        List<AppInstallationEvent> result = new ArrayList<AppInstallationEvent>();
        
        try
        {
            /* Specify install event as only search criteria */
            ArrayList<AppInstallationEventTypeEnum> filter = new ArrayList<AppInstallationEventTypeEnum>();
            
            // Only Install events count, and ascending order makes each app's earliest install
            // before timestamp the one picked.
            filter.add(AppInstallationEventTypeEnum.Install);
            
            /* Build the Query */
            String rawSQL = buildAppInstallationQuery(filter, true, timestamp);
            
            final Dao<AppInstallationEvent,Integer> appInstallationEventDao =
                        databaseHelper.getAppInstallationEventDao();
            
            /* Issue the query */
            GenericRawResults<AppInstallationEvent> queryResult = appInstallationEventDao.queryRaw(rawSQL,
                                                   new RawRowMapper<AppInstallationEvent>() 
                                                   {

                                                    @Override
                                                    public AppInstallationEvent mapRow(String[] columnNames,
                                                                                    String[] resultColumns) throws SQLException
                                                    {
                                                        // Column 5 is ai.id; each event is loaded with one
                                                        // more query.
                                                        return appInstallationEventDao.queryForId(Integer.valueOf(resultColumns[5]));
                                                    }
                                                   });
            
            /* Add the results to the collection */
            result.addAll(queryResult.getResults());
            
            Logger.format("<--> fetchFirstAppInstallationEventsForAllAppsPriorToDate(%d) => [%d]", 
                            timestamp,
                            result.size());
            
        } 
        catch (SQLException e)
        {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchFirstAppInstallationEventsForAllAppsPriorToDate(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final List<AppInstallationEvent> getInstallationEventsInRange(long start, long end)
    {
        List<AppInstallationEvent> result = new ArrayList<AppInstallationEvent>();
        
        try
        {
            /* Specify all action installation events */
            final ArrayList<AppInstallationEventTypeEnum> filter = new ArrayList<AppInstallationEventTypeEnum>();
            
            // The first part takes, for each app, its latest event of these four types before
            // start.
            filter.add(AppInstallationEventTypeEnum.Install);
            filter.add(AppInstallationEventTypeEnum.Upgrade);
            filter.add(AppInstallationEventTypeEnum.Reinstall);
            filter.add(AppInstallationEventTypeEnum.Uninstall);
            
            /* Build the 1st part of the Query */
            String rawSQL = buildAppInstallationQuery(filter, false, start);
            
            /* Union raw sql with an 2nd installation events query to get all app related events within the date range */
            String rawSQL2 = " UNION ALL SELECT a.package_name," +
                                                                        "ai.app_version_id, ai.event_type, ai.plan_config_id, ai.timestamp, ai.id" +
                                                                        " FROM app_installation_event ai,app_version av,app a" +
                                                                        " WHERE ai.app_version_id = av.id AND" + 
                                                                        " av.app_id = a.id AND"  +  
                                                                        " ai.timestamp >= " + start + " AND" + 
                                                                        " ai.timestamp < " + end + " AND" +
                                                                        " ai.event_type != " + AppInstallationEventTypeEnum.UninstallPending.ordinal() + 
                                                                        " ORDER BY a.package_name,ai.timestamp";
            // The second part adds every event in [start, end) except UninstallPending; the
            // trailing ORDER BY sorts the whole UNION ALL by package name, then timestamp. The
            // first part only sees events before start, so an event cannot come from both parts.
            final Dao<AppInstallationEvent,Integer> appInstallationEventDao =
                    databaseHelper.getAppInstallationEventDao();
            
            /* Combine our raw SQL and issue the Query */
            GenericRawResults<AppInstallationEvent> queryResult = appInstallationEventDao.queryRaw(rawSQL + 
                                                                                                          rawSQL2,
                                                                                           new RawRowMapper<AppInstallationEvent>()
                    {
                        @Override
                        public AppInstallationEvent mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                        {
                            return appInstallationEventDao.queryForId(Integer.valueOf(resultColumns[5]));
                        }
                    });
            
            /* Add the results to the collection */
            result.addAll(queryResult.getResults());
            
            Logger.format("<--> AppInstallationEvent(%d,%d => [%d])", 
                            start, end, result.size());
        }
        catch (SQLException e)
        {
            Logger.error("PersistentStoreManager", Logger.format("<--> AppInstallationEvent(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    public final boolean createZeroRatedApp(ZeroRatedAppRule zeroRatedAppRule)
    {
        boolean result = false;
        
        try
        {
            final PlanConfig planConfig = zeroRatedAppRule.getPlanConfig();
            
            /* Create a ZeroRatedAppRule object */
            final int created = databaseHelper.getZeroRatedAppRuleDao().create(zeroRatedAppRule);
            
            // The plan's cached rule list is reloaded so later lookups see the new rule.
            refreshZeroRatedAppRulesMapForPlanConfig(planConfig);
            
            Logger.format("<--> createZeroRatedApp(%s)", zeroRatedAppRule.getApp());
            
            result = (created == 1);
        }
        catch (SQLException e)
        {
            Logger.error("PersistentStoreManager", Logger.format("<--> createZeroRatedApp(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final ZeroRatedAppRule getZeroRatedRule(App app, PlanConfig planConfig)
    {
        // Searches the plan's cached rules; apps are matched by uid, not by row id, and the first
        // match wins.
        final List<ZeroRatedAppRule> zeroRatedAppRules = fetchAllZeroRatedAppRulesForPlanConfig(planConfig);
        
        for (ZeroRatedAppRule ratedApp : zeroRatedAppRules)
        {
            if (ratedApp.getApp().getUid() == app.getUid())
            {
                return ratedApp;
            }
        }
        
        return null;
    }

    /**
     * True when the plan config has at least one zero-rated app rule.
     */
    @Override
    public final boolean hasZeroRatedRules(PlanConfig planConfig)
    {
        return !fetchAllZeroRatedAppRulesForPlanConfig(planConfig).isEmpty();
    }
    
    public final List<ZeroRatedAppRule> fetchAllZeroRatedAppRulesForPlanConfig(PlanConfig planConfig)
    {
        new StringBuilder("fetchAllZeroRatedAppRulesForPlanConfig. PlanConfig: ").append(planConfig);
        
        final Map<PlanConfig, List<ZeroRatedAppRule>> zeroRatedAppRulesByPlan = databaseHelper.zeroRatedAppRulesByPlan;
        
        // The check and the load run under the map's lock, so two threads cannot both query and
        // store one plan's entry.
        synchronized (zeroRatedAppRulesByPlan)
        {
            List<ZeroRatedAppRule> result = zeroRatedAppRulesByPlan.get(planConfig);
    
            // A cached empty list counts as loaded; only a missing entry triggers a query.
            if (result == null)
            {
                try
                {
                    /* Get a new Zero Rated AppRule query builder */
                    final QueryBuilder<ZeroRatedAppRule, Integer> zeroRatedAppRuleDao = databaseHelper.getZeroRatedAppRuleDao().queryBuilder();
    
                    /* Add the in clause */
                    zeroRatedAppRuleDao.where().in("plan_config_id", planConfig);
    
                    /* Issue the query */
                    result = zeroRatedAppRuleDao.query();
                    
                    // The list placed in the map is the same object returned, so callers share it
                    // with the cache.
                    zeroRatedAppRulesByPlan.put(planConfig, result);
    
                    Logger.format("<--> fetchAllZeroRatedAppRulesForPlanConfig(planConfig [%d] > [%d])", planConfig.getId(), result.size());
                }
                catch (SQLException e)
                {
                    // On error an empty list is returned but not cached, so the next call queries
                    // again.
                    result = new ArrayList<ZeroRatedAppRule>();
    
                    Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllZeroRatedAppRulesForPlanConfig(SQLException [%s])", e.getMessage()));
                }
                catch (Exception e)
                {
                    result = new ArrayList<ZeroRatedAppRule>();
    
                    Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllZeroRatedAppRulesForPlanConfig(error [%s])", e.getMessage()));
                }
            }
    
            return result;
        }
    }

    // -------------------------------------------------------------------------------------------
    /**
     * PersistentStoreManager acts as the bridge between all persistent data needs and data access operations.
     */

    public final boolean updateZeroRatedApp(final ZeroRatedAppRule zeroRatedApp)
    {
        boolean b;
        try {
            final PlanConfig planConfig = zeroRatedApp.getPlanConfig();
            b = databaseHelper.getZeroRatedAppRuleDao().update(zeroRatedApp) == 1;
            // The plan's cache is reloaded even when no row was updated.
            refreshZeroRatedAppRulesMapForPlanConfig(planConfig);
            Logger.format("<--> updateZeroRatedApp(%s)", zeroRatedApp.getApp());
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> updateZeroRatedApp(error [%s])", e.getMessage()));
            b = false;
        }
        return b;
    }

    public final boolean deleteZeroRatedApp(final ZeroRatedAppRule zeroRatedApp)
    {
        boolean b;
        try {
            final PlanConfig planConfig = zeroRatedApp.getPlanConfig();
            b = databaseHelper.getZeroRatedAppRuleDao().delete(zeroRatedApp) == 1;
            // The cache is reloaded whatever the delete count.
            refreshZeroRatedAppRulesMapForPlanConfig(planConfig);
            Logger.format("<--> deleteZeroRatedApp(%s)", zeroRatedApp.getApp());
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> deleteZeroRatedApp(%s, error [%s])", zeroRatedApp.getApp(), e.getMessage()));
            b = false;
        }
        return b;
    }

    @Override
    public final boolean deleteZeroRatedAppRulesForPlanConfig(final PlanConfig planConfig)
    {
        boolean b;
        try {
            final boolean res = TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception
                {
                    final DeleteBuilder<ZeroRatedAppRule, Integer> db = databaseHelper.getZeroRatedAppRuleDao().deleteBuilder();
                    db.where().eq("plan_config_id", planConfig);
                    db.delete();
                    // The plan's cache entry is reloaded after the delete, inside the same
                    // callable.
                    refreshZeroRatedAppRulesMapForPlanConfig(planConfig);
                    return true;
                }
            });
            b = res;
        }
        catch (Exception ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> deleteZeroRatedAppRulesForPlanConfig(error [%s])", ex.getMessage()));
            b = false;
        }
        return b;
    }

    /**
     * This method persists an {@link AvailableRegion} to the persistent store.
     */
    @Override
    public final boolean addRegion(AvailableRegion availableRegion)
    {
        boolean b;
        try {
            // True only when exactly one row was inserted.
            b = databaseHelper.getAvailableRegionDao().create(availableRegion) == 1;
            Logger.format("<--> createAvailableRegion(%s)", availableRegion.toString());
        }
        catch (SQLException ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> createAvailableRegion(error [%s])", ex.getMessage()));
            b = false;
        }
        return b;
    }

    /**
     * Returns a new {@link List} containing all {@link AvailableRegion}s from the persistent store.
     *
     * @return the requested {@link List} or empty {@link List} if no entries are found.
     */
    @Override
    public final List<AvailableRegion> getAllRegions()
    {
        List<AvailableRegion> availableRegions;
        try {
            availableRegions = databaseHelper.getAvailableRegionDao().queryForAll();
            Logger.format("<--> fetchAllAvailableRegions([%d])", availableRegions.size());
        }
        catch (SQLException ex) {
            availableRegions = new ArrayList<AvailableRegion>();
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllAvailableRegions(error [%s])", ex.getMessage()));
        }
        return availableRegions;
    }

    /**
     * Returns an {@link AvailableRegion} from the persistent store that has its region code equal to the given
     * region code.
     * @param regionCode
     * @return the requested {@link AvailableRegion} or null if no match is found.
     */
    @Override
    public final AvailableRegion getRegionByName(final String regionCode)
    {
        AvailableRegion availableRegion;
        try {
            final QueryBuilder<AvailableRegion, Integer> queryBuilder = databaseHelper.getAvailableRegionDao().queryBuilder();
            final Where<AvailableRegion, Integer> where = queryBuilder.where();
            where.eq("region_code", regionCode);
            availableRegion = queryBuilder.queryForFirst();
            // The log prints -1 when no region matched.
            Logger.format("<--> fetchAvailableRegionByName([%d])", (availableRegion == null ? -1 : availableRegion.getId()));
        }
        catch (SQLException ex) {
            availableRegion = null;
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllAvailableRegions(error [%s])", ex.getMessage()));
        }
        return availableRegion;
    }

    @Override
    public final AvailableRegion getCurrentRegion()
    {
        // The current region's code is whatever is stored under region_request_default_region.
        final AvailableRegion availableRegion = getRegionByName(getStringValue("region_request_default_region", ""));
        return availableRegion;
    }

    @Override
    public final boolean wipeAvailableRegions()
    {
        boolean b;
        try {
            databaseHelper.getAvailableRegionDao().deleteBuilder();
            // All regions are deleted in one transaction; true unless it throws.
            b = TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception
                {
                    databaseHelper.getAvailableRegionDao().deleteBuilder().delete();
                    return true;
                }
            }).booleanValue();
        }
        catch (Exception ex) {
            b = false;
            Logger.error("PersistentStoreManager", Logger.format("<--> wipeAvailableRegions(error [%s])", ex.getMessage()));
        }
        return b;
    }

    @Override
    public final boolean removeRegion(String regionCode)
    {
        boolean b;
        try {
            final DeleteBuilder<AvailableRegion, Integer> db = databaseHelper.getAvailableRegionDao().deleteBuilder();
            db.where().eq("region_code", regionCode);
            // True only when exactly one row was deleted; a code stored twice gives false although
            // both rows are gone.
            b = db.delete() == 1;
        }
        catch (SQLException e) {
            b = false;
            Logger.error("PersistentStoreManager", Logger.format("<--> wipeAvailableRegions(error [%s])", e.getMessage()));
        }
        return b;
    }

    /**
     * True when a region with the given code is stored.
     */
    @Override
    public final boolean hasRegion(String regionCode)
    {
        return getRegionByName(regionCode) != null;
    }

    /**
     * True when at least one region is stored.
     */
    @Override
    public final boolean hasRegions()
    {
        return !getAllRegions().isEmpty();
    }

    @Override
    public final boolean addPlan(AvailablePlan availablePlan)
    {
        boolean b = false;
        try {
            b = databaseHelper.getAvailablePlanDao().create(availablePlan) == 1;
            Logger.format("<--> createAvailablePlan(%s)", availablePlan.toString());
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> createAvailablePlan(error [%s])", e.getMessage()));
        }
        return b;
    }

    @Override
    public final boolean updatePlan(AvailablePlan availablePlan)
    {
        boolean b = false;
        
        // Id 0 marks a plan never stored, so it is inserted instead of updated.
        if(availablePlan.getId() == 0) {
            b = addPlan(availablePlan);
        } else {
            try {
                b = databaseHelper.getAvailablePlanDao().update(availablePlan) == 1;
                Logger.format("<--> updateAvailablePlan(%s)", availablePlan.toString());
            }
            catch (SQLException e) {
                Logger.error("PersistentStoreManager", Logger.format("<--> updateAvailablePlan(error [%s])", e.getMessage()));
            }
        }
        
        return b;
    }

    @Override
    public final boolean addPlans(final List<AvailablePlan> plans)
    {
        final Dao<AvailablePlan, Integer> dao = databaseHelper.getAvailablePlanDao();
        boolean b;
        try {
            // Each plan is inserted or updated by the same id-0 rule as updatePlan, in one batch;
            // per-row counts are not checked, so true means only that nothing threw.
            b = dao.callBatchTasks(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception
                {
                    for (AvailablePlan plan : plans) {
                        if (plan.getId() == 0) {
                            dao.create(plan);
                        }
                        else {
                            dao.update(plan);
                        }
                    }
                    return true;
                }
            });
        }
        catch (Exception e) {
            b = false;
            Logger.error("PersistentStoreManager", Logger.format("<--> batchUpdateAvailablePlans(error [%s])", e.getMessage()));
        }
        return b;
    }

    @Override
    public final List<AvailablePlan> getAllPlans()
    {
        List<AvailablePlan> availablePlans;
        try {
            availablePlans = databaseHelper.getAvailablePlanDao().queryForAll();
            Logger.format("<--> fetchAllAvailablePlans([%d])", availablePlans.size());
        }
        catch (SQLException e) {
            availablePlans = new ArrayList<AvailablePlan>();
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllAvailablePlans(error [%s])", e.getMessage()));
        }
        return availablePlans;
    }
    
    @Override
    public final List<AvailablePlan> getActivePlans()
    {
        List<AvailablePlan> availablePlans;
        try {
            final QueryBuilder<AvailablePlan, Integer> qb = databaseHelper.getAvailablePlanDao().queryBuilder();
            final Where<AvailablePlan, Integer> where = qb.where();
            where.eq("is_valid", true).or().eq("is_my_plan", true);
            // Plans marked valid and the user's own plan are both returned.
            availablePlans = qb.query();
            Logger.format("<--> fetchAllValidAvailablePlans([%d])", availablePlans.size());
        }
        catch (SQLException e) {
            availablePlans = new ArrayList<AvailablePlan>();
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllValidAvailablePlans(error [%s])", e.getMessage()));
        }
        return availablePlans;
    }

    @Override
    public final List<AvailablePlan> getFilteredPlans(boolean allowMyPlanInList, RecommendedPlanFilter recommendedPlanFilter)
    {
        // Let's use the same method
        return getRecommendedPlans(-1, -1, allowMyPlanInList, false, recommendedPlanFilter);
    }

    @Override
    public final List<AvailablePlan> getRecommendedPlans(final int firstRank, final int lastRank, final boolean allowMyPlanInList, final boolean includePlanDetails, final RecommendedPlanFilter recommendedPlanFilter)
    {
        final List<AvailablePlan> availablePlans = new ArrayList<AvailablePlan>();

        try {
            final String stmt = buildRecommendedPlansQuery(firstRank, lastRank, allowMyPlanInList, includePlanDetails, recommendedPlanFilter);

            // Columns are read by position in the order buildRecommendedPlansQuery selects them;
            // column 14, the plan details, exists only when includePlanDetails is true.
            availablePlans.addAll(databaseHelper.getAvailablePlanDao().queryRaw(stmt, new RawRowMapper<AvailablePlan>() {
                @Override
                public AvailablePlan mapRow(final String[] columns, final String[] rows) throws SQLException
                {
                    final AvailablePlan plan = new AvailablePlan();
                    plan.setId(Integer.valueOf(rows[0]));
                    plan.setPlanId(rows[1]);
                    plan.setPlanName(rows[2]);
                    plan.setPlanPrice(Float.valueOf(rows[3]));
                    plan.setCarrierLogo(rows[4]);
                    plan.setCarrierName(rows[5]);
                    plan.setCost(Float.valueOf(rows[6]));
                    plan.setDataLimit(Long.valueOf(rows[7]));
                    plan.setVoiceLimit(Long.valueOf(rows[8]));
                    plan.setTextLimit(Long.valueOf(rows[9]));
                    // Flags are stored as integers; any non-zero value reads as true.
                    plan.setIsMyPlan(Integer.valueOf(rows[10]) != 0);
                    plan.setIsRecommended(Integer.valueOf(rows[11]) != 0);
                    plan.setDeviceCount(Integer.valueOf(rows[12]));
                    plan.setOrder(Integer.valueOf(rows[13]));
                    if (includePlanDetails) {
                        plan.setPlan(rows[14]);
                    }
                    return plan;
                }
            }).getResults());
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchRecommendedPlans(error [%s])", e.getMessage()));
        }
        return availablePlans;
    }

    private static String buildRecommendedPlansQuery(final int firstRank, final int lastRank, final boolean allowMyPlanInList, final boolean includePlanDetails, final RecommendedPlanFilter recommendedPlanFilter)
    {
        final StringBuilder qb = new StringBuilder();

        qb.append("SELECT ");
        qb.append("id").append(", ");
        qb.append("plan_id").append(", ");
        qb.append("plan_name").append(", ");
        qb.append("plan_price").append(", ");
        qb.append("carrier_logo").append(", ");
        qb.append("carrier_name").append(", ");
        qb.append("cost").append(", ");
        qb.append("data_limit").append(", ");
        qb.append("voice_limit").append(", ");
        qb.append("text_limit").append(", ");
        qb.append("is_my_plan").append(", ");
        qb.append("is_recommended").append(", ");
        qb.append("device_count").append(", ");
        qb.append("recommended_priority");
        if (includePlanDetails) {
            qb.append(", ").append("plan");
        }
        qb.append(" FROM ");
        qb.append("available_plan").append(' ');

        // Recommended criteria.
        qb.append("WHERE (");
        qb.append("recommended_priority").append(" > 0");
        // The rank range applies only when firstRank is 0 or more and lastRank is not below it, so
        // -1 and -1 keep every ranked plan; 1 and 3 add recommended_priority >= 1 AND <= 3.
        if (firstRank >= 0 && lastRank >= firstRank) {
            qb.append(" AND ").append("recommended_priority").append(" >= ").append(firstRank);
            qb.append(" AND ").append("recommended_priority").append(" <= ").append(lastRank);
        }

        // Device count criteria.
        final int maxLines = recommendedPlanFilter == null ? 0 : recommendedPlanFilter.getMaxLines();
        // A max-lines value of 0, or no filter, sets no device-count limit.
        if (maxLines != 0) {
            qb.append(" AND ").append("device_count").append(" <= ").append(maxLines);
        }

        // Carrier name black list filtering.
        final List<String> filteredCarrierNames = recommendedPlanFilter == null ? null : recommendedPlanFilter.getCarriers();
        // A non-null carrier list is an exclusion list; an empty list yields NOT IN ().
        if(filteredCarrierNames != null) {
            qb.append(" AND ").append("carrier_name").append(" NOT IN ").append('(');
            boolean isFirst = true;
            for(final String filteredCarrierName : filteredCarrierNames) {
                if(isFirst) {
                    isFirst = false;
                }
                else {
                    qb.append(", ");
                }
                // Single quotes in carrier names are doubled so they stay inside the string
                // literal.
                qb.append('\'').append(filteredCarrierName.replaceAll("'", "''")).append('\'');
            }
            qb.append(") ");
        }
        // This parenthesis closes the ranked-plan group, so the my-plan clause below combines with
        // all of it.
        qb.append(") ");

        // My Plan criteria.
        if (allowMyPlanInList) {
            // With allowMyPlanInList the user's own plan is added even when unranked or filtered
            // out; otherwise it is removed from the ranked set. Example: WHERE
            // (recommended_priority > 0) OR is_my_plan = 1 ORDER BY recommended_priority.
            qb.append(" OR ").append("is_my_plan").append(" = 1");
        } else {
            qb.append(" AND ").append("is_my_plan").append(" <> 1");
        }

        qb.append(" ORDER BY ").append("recommended_priority");

        return qb.toString();
    }

    public final int getUnseenPlanCount(final RecommendedPlanFilter recommendedPlanFilter)
    {
        int count = -1;
        try {
            final QueryBuilder<AvailablePlan, Integer> qb = databaseHelper.getAvailablePlanDao().queryBuilder();
            final Where<AvailablePlan, Integer> where = qb.where();
            where.eq("is_recommended", true);
            // With a filter, the carrier exclusion applies when carriers are given and the
            // device-count bound applies when max lines is not 0.
            if (recommendedPlanFilter != null) {
                if (recommendedPlanFilter.getCarriers() != null) {
                    where.and()
                         .notIn("carrier_name",
                                recommendedPlanFilter.getCarriers());
                }
                if (recommendedPlanFilter.getMaxLines() != 0) {
                    where.and()
                         .le("device_count", recommendedPlanFilter.getMaxLines());
                }
            }
            qb.setWhere(where);
            // -1 is returned only when the count fails.
            count = (int) qb.countOf();
            Logger.format("<--> fetchUnseenRecommendedPlanCount([%d])", count);
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchUnseenRecommendedPlanCount(error [%s])", e.getMessage()));
        }
        return count;
    }

    @Override
    public final void updateLastSeenPlanOrder()
    {
        try {
            // Applies to every row: the current priority is copied into last_recommended_priority
            // and is_recommended is cleared, so getUnseenPlanCount counts 0 until plans are marked
            // recommended again.
            final String qb =
                String.format("UPDATE `%s` SET `%s` = `%s`, `%s` = 0",
                              "available_plan",
                              "last_recommended_priority",
                              "recommended_priority",
                              "is_recommended");
            databaseHelper.getAvailablePlanDao().updateRaw(qb);
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> updateLastSeenAvailablePlanOrder(error [%s])", e.getMessage()));
        }
    }

    /**
     * Removes every available plan together with its cost calculations.
     */
    @Override
    public final void clearPlans()
    {
        wipeAllAvailablePlansAndCalculations();
    }

    @Override
    public final AvailablePlan getPlanByName(final String id)
    {
        try {
            final QueryBuilder<AvailablePlan, Integer> qb = databaseHelper.getAvailablePlanDao().queryBuilder();
            final Where<AvailablePlan, Integer> where = qb.where();
            where.eq("plan_id", id);
            // Matches the plan_id column; the first match is returned, null when none or on error.
            final List<AvailablePlan> availablePlans = qb.query();
            if (!availablePlans.isEmpty()) {
                return availablePlans.get(0);
            }
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAvailablePlanByPlanId(error [%s])", e.getMessage()));
        }

        return null;
    }

    public final List<String> getCarrierNames()
    {
        final List<String> carrierNames = new ArrayList<String>();

        try {
            // Distinct carriers of ranked plans other than the user's own, sorted by name.
            final String stmt =
                "SELECT DISTINCT " + "carrier_name" + " " +
                "FROM " + "available_plan" + " " +
                "WHERE " + "recommended_priority" + " > 0 " +
                " AND " + "is_my_plan" + " <> 1 " +
                " ORDER BY " + "carrier_name";

            // The statement names its own table, so the usage DAO only serves to run it; each row
            // is the string in column 0.
            carrierNames.addAll(databaseHelper.getUsageDao().queryRaw(stmt, new RawRowMapper<String>() {
                @Override
                public String mapRow(final String[] columns, final String[] rows) throws SQLException
                {
                    return rows[0];
                }
            }).getResults());
            Logger.format("<--> fetchAllDistinctCarrierNames([%d])", carrierNames.size());
        }
        catch (Exception e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllDistinctCarrierNames(error [%s])", e.getMessage()));
        }
        return carrierNames;
    }
    
    public final int getPlanCount()
    {
        int count = 0;
        try {
            final QueryBuilder<AvailablePlan, Integer> q = databaseHelper.getAvailablePlanDao().queryBuilder();
            final Where<AvailablePlan, Integer> where = q.where();
            // Counts ranked plans (priority above 0) that are not the user's own.
            count = (int) where.gt("recommended_priority", 0).and().eq("is_my_plan", false).countOf();
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAvailablePlanCount(error [%s])", e.getMessage()));
        }
        return count;
    }
    
    @Override
    public final boolean removePlan(AvailablePlan plan)
    {
        boolean b = false;
        try {
            b = databaseHelper.getAvailablePlanDao().delete(plan) == 1;
            if(b) {
                // Cost calculations of the plan are removed only after the plan row itself was
                // removed.
                final DeleteBuilder<PlanCostCalculation, Integer> db = databaseHelper.getPlanCostCalculationDao().deleteBuilder();
                db.where().eq("available_plan_id", plan.getId());
                // The result then reflects the cost delete: true only when exactly one calculation
                // row was removed, false for none or several.
                return db.delete() == 1;
            }
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> removeAvailablePlan(error [%s])", e.getMessage()));
        }
        return b;
            
    }

    @Override
    public final MobileSubscriber getSubscriber()
    {
        MobileSubscriber mobileSubscriber;
        try {
            final StringBuilder builder = new StringBuilder();
            // Finds the first subscriber referenced by any available plan; null when no plan has
            // one or on error.
            builder.append("SELECT DISTINCT ms.").append("id");
            builder.append(" FROM ").append("available_plan").append(" AS ap");
            builder.append(" JOIN ").append("mobile_subscriber").append(" AS ms");
            builder.append(" ON ap.").append("mobile_subscriber_id");
            builder.append(" = ms.").append("id");
            
            final Dao<MobileSubscriber, Integer> dao = databaseHelper.getMobileSubscriberDao();
            mobileSubscriber = dao.queryRaw(builder.toString(), new RawRowMapper<MobileSubscriber>() {
                @Override
                public MobileSubscriber mapRow(String[] columnNames, String[] rawColumns)
                        throws SQLException
                {
                    return dao.queryForId(Integer.valueOf(rawColumns[0]));
                }
            }).getFirstResult();
        }
        catch (SQLException ex) {
            mobileSubscriber = null;
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchCurrentMobileSubscriberForAvailablePlans(error [%s])", ex.getMessage()));
        }        
        
        return mobileSubscriber;
    }

    @Override
    public final int wipeAllAvailablePlansAndCalculations()
    {
        int rowsModified = 0;
        try {
            // The sum of clearTable's counts is returned; if the first clear throws, the second is
            // skipped and 0 is returned.
            rowsModified += TableUtils.clearTable(databaseHelper.getConnectionSource(), AvailablePlan.class);
            rowsModified += TableUtils.clearTable(databaseHelper.getConnectionSource(), PlanCostCalculation.class);
            String.format(Locale.US, "<-- wipeAllAvailablePlansAndCalculations executed statements: %d", rowsModified);
        }
        catch (SQLException ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> wipeAllAvailablePlansAndCalculations(error [%s])", ex.getMessage()));
        }
        return rowsModified;
    }

    /**
     * This method persists a {@link StoreItem} to the persistent store.
     */
    public final boolean saveStoreItem(StoreItem storeItem)
    {
        boolean b;
        try {
            b = databaseHelper.getStoreItemDao().create(storeItem) == 1;
            Logger.format("<--> createStoreItem(%s)", storeItem.toString());
        }
        catch (SQLException ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> createStoreItem(error [%s])", ex.getMessage()));
            b = false;
        }
        return b;
    }

    @Override
    public final boolean clearStoreItems()
    {
        boolean b;
        try {
            databaseHelper.getStoreItemDao().deleteBuilder();
            // All store items are deleted in one transaction; true unless it throws.
            b = TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception
                {
                    databaseHelper.getStoreItemDao().deleteBuilder().delete();
                    return true;
                }
            }).booleanValue();
        }
        catch (Exception ex) {
            b = false;
            Logger.error("PersistentStoreManager", Logger.format("<--> wipeStoreItemRecords(error [%s])", ex.getMessage()));
        }
        return b;
    }

    public final List<StoreItem> getOrderedStoreItems()
    {
        List<StoreItem> storeItems;
        try {
            final QueryBuilder<StoreItem, Integer> qb = databaseHelper.getStoreItemDao().queryBuilder();
            // Items with a limit of 0 are left out; the rest are sorted by type, then price, both
            // ascending.
            qb.where().ne("limit", 0);
            qb.orderBy("type", true);
            qb.orderBy("price", true);
            storeItems = qb.query();
            Logger.format("<--> fetchOrderedStoreItems(%d)", storeItems.size());
        }
        catch (SQLException ex) {
            storeItems = new ArrayList<StoreItem>();
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchOrderedStoreItems(error [%s])", ex.getMessage()));
        }
        return storeItems;
    }

    /**
     * This method persists a {@link CheckInMilestoneItem} to the persistent store.
     */
    public final boolean saveCheckInMilestone(CheckInMilestoneItem checkInMilestoneItem)
    {
        boolean b;
        try {
            b = databaseHelper.getCheckInMilestoneItemDao().create(checkInMilestoneItem) == 1;
            Logger.format("<--> createCheckInMilestoneItem(%s)", checkInMilestoneItem.toString());
        }
        catch (SQLException ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> createCheckInMilestoneItem(error [%s])", ex.getMessage()));
            b = false;
        }
        return b;
    }
    
    public final List<CheckInMilestoneItem> getOrderedCheckInMilestones()
    {
        List<CheckInMilestoneItem> checkInMilestoneItems;
        try {
            final QueryBuilder<CheckInMilestoneItem, Integer> qb = databaseHelper.getCheckInMilestoneItemDao().queryBuilder();
            // Sorted by points_min ascending; empty list on error.
            qb.orderBy("points_min", true);
            checkInMilestoneItems = qb.query();
            Logger.format("<--> fetchOrderedCheckInMilestones(%d)", checkInMilestoneItems.size());
        }
        catch (SQLException ex) {
            checkInMilestoneItems = new ArrayList<CheckInMilestoneItem>();
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchOrderedCheckInMilestones(error [%s])", ex.getMessage()));
        }
        return checkInMilestoneItems;
    }

    @Override
    public final void clearMilestones()
    {
        try {
            TableUtils.clearTable(databaseHelper.getConnectionSource(), CheckInMilestoneItem.class);
        }
        catch (Exception ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> wipeCheckInMilestoneItemRecords(error [%s])", ex.getMessage()));
        }
    }
    
    public final boolean saveCompletedSurvey(CompletedSurvey completedSurvey)
    {
        boolean b;
        try {
            b = databaseHelper.getCompletedSurveyDao().create(completedSurvey) == 1;
            // Plans are reordered right after the insert, whatever its row count.
            engine.getEngineHost().getServiceBridge().reorderPlans();
            Logger.format("<--> createCompletedSurvey(%s)", completedSurvey.toString());
        }
        catch (SQLException ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> createCompletedSurvey(error [%s])", ex.getMessage()));
            b = false;
        }
        return b;
    }

    @Override
    public final boolean hasCompletedSurvey(int surveyId)
    {
        boolean b = false;
        try {
            final QueryBuilder<CompletedSurvey, Integer> qb = databaseHelper.getCompletedSurveyDao().queryBuilder();
            final Where<CompletedSurvey, Integer> where = qb.where();
            where.eq("survey_id", surveyId);
            final List<CompletedSurvey> comEntries = qb.query();
            // Exactly one row counts as completed; no rows, or the same survey stored twice, gives
            // false.
            b = comEntries.size() == 1;
            Logger.format("<--> isSurveyCompleted(%s)", comEntries.size());
        }
        catch (SQLException ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> isSurveyCompleted(error [%s])", ex.getMessage()));
        }
        return b;
    }

    private static String formatPlanConfigs(final List<PlanConfig> planConfigs)
    {
        final List<Integer> ids = new ArrayList<Integer>();

        for (final PlanConfig planConfig : planConfigs) {
            ids.add(Integer.valueOf(planConfig.getId()));
        }

        // Ids joined with commas: configs with ids 3 and 7 give "3,7".
        return StringUtils.join(ids, ",");
    }

    private static String buildPlanConfigClause(final String key, final List<PlanConfig> planConfigs, final boolean nullable)
    {
        final StringBuilder stringBuilder = new StringBuilder();

        // With key u.plan_config_id and ids 3 and 7 this gives u.plan_config_id IN (3,7).
        stringBuilder.append(key).append(" IN (").append(formatPlanConfigs(planConfigs)).append(")");
        // With nullable and a non-roaming Wifi plan in the list, usage with no plan is matched
        // too; because OR binds looser than AND, callers wrap the result in parentheses, as
        // fetchAppFaceTimeUsage does.
        if (nullable && hasNonRoamingWifiPlan(planConfigs)) {
            stringBuilder.append(" OR ").append(key).append(" IS NULL");
        }

        return stringBuilder.toString();
    }

    // -------------------------------------------------------------------------------------------
    
    private static final String      LOGTAG                     = "PersistentStoreManager";

    
    
    /**
     * SQL keywords used when building the installation-event query.
     */
    private static final String      WHERE                      = "WHERE";
    private static final String      GROUP_BY                   = "GROUP BY";
    private static final String      ORDER_BY                   = "ORDER BY";
    private static final String      DESC                       = "DESC";
    private static final String      ASC                        = "ASC";
    
    private static final String      OPEN_BRACKET               = "(";
    private static final String      CLOSE_BRACKET              = ")";
    
    /**
     * Templates for buildUsageFilterClause, which fills each %d with a bit mask tested against
     * u.flags.
     */
    private static final String      ZERO_RATED                 = "(u.flags & %d <> 0 OR (u.flags & %d <> 0 AND (u.flags & %d = 0 OR u.flags & %d <> 0)))";
    private static final String      ZERO_RATED_PERMITTED       = "(u.flags & %d = 0 OR (u.flags & %d <> 0 AND u.flags & %d <> 0))";
    private static final String      ZERO_RATED_ALWAYS_PERMITTED       = "(u.flags & %d = 0 OR u.flags & %d = %d)";

    /**
     * Checks a list of PlanConfigs for a non-roaming Wifi config
     * 
     * @param planConfigs
     *            The list of PlanConfigs
     * @return true if a non-roaming Wifi config is found, false otherwise
     */
    private static boolean hasNonRoamingWifiPlan(List<PlanConfig> planConfigs)
    {
        for (PlanConfig planConfig : planConfigs)
        {
            if (planConfig.getPlanModeType() == PlanModeTypeEnum.Wifi && !planConfig.getIsRoaming())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a usage filter clause based on the type
     * 
     * @param type
     *            The usage filter type
     * @return The generated where clause string
     */
    private static String buildUsageFilterClause(UsageFilterEnum type)
    {
        String whereClause = "";

        // The numbers are bit masks tested against the usage flags
        switch (type)
        {
            case ZeroRatedOnly:
            {
                whereClause = StringFormatUtil.format(" AND " + ZERO_RATED,
                        32,
                        8,
                        16,
                        64);
                break;
            }
            case NonZeroRatedOnly:
            {
                whereClause = StringFormatUtil.format(" AND " + ZERO_RATED_PERMITTED,
                        40,
                        8,
                        16);
                break;
            }
            case NonZeroRatedWithUsagePermission:
            {
                whereClause = StringFormatUtil.format(" AND " + ZERO_RATED_ALWAYS_PERMITTED,
                        56,
                        104,
                        64);
                break;
            }
            default:
            // Any filter not handled above adds no condition, the same as All.
            case All:
            {
                whereClause = "";
                break;
            }
        }

        // Non-empty clauses start with " AND ", so callers append them directly after another
        // condition.
        return whereClause;
    }
    
    /**
     * Fetches data usage for apps over a period of time
     * 
     * @param startTimestamp
     *            The timestamp to query usage after (inclusive)
     * @param endTimestamp
     *            The timestamp to query usage before (exclusive)
     * @param planConfigs
     *            The plan configs to restrict the query to
     * @param restrictToTopApps
     *            The flag that indicates if the query should be restricted to the top three apps.
     * @param filterType
     *            The usage filter type.
     * @return The populated App usage entities
     */
    private List<Usage> fetchAppDataUsage(final long startTimestamp,
                                          final long endTimestamp,
                                          final List<PlanConfig> planConfigs,
                                          boolean restrictToTopApps,
                                          UsageFilterEnum filterType)
    {
        final List<Usage> usageList = new ArrayList<Usage>();

        try
        {
            // One row per app uid over Data usage with an app version in [startTimestamp,
            // endTimestamp) on the given plans, after the usage filter; each row carries summed
            // ingress and egress and the app's highest version id.
            String uidWhereClause = "";
            String limitClause = "";

            // Restricting keeps only uids below SuperApps' pseudo-app base uid and, by descending
            // total traffic, the top three.
            if (restrictToTopApps)
            {
                uidWhereClause = " AND uid < " + SuperApps.getPseudoAppBaseUid();
                limitClause = " LIMIT 3 ";
            }

            // Query for the usage
            final String query = "SELECT " +
                    "SUM(u.ingress_usage) as ingress, " +
                    "SUM(u.egress_usage) as egress, " +
                    "MAX(av.id) as app_version_id, " +
                    "MAX(a.display_name) as display_name, " +
                    "a.uid as uid " +
                    "FROM usage as u " +
                    "LEFT JOIN app_version as av on u.app_version_id=av.id " +
                    "LEFT JOIN app as a on av.app_id=a.id " +
                    "WHERE " +
                    "u.usage_category = " + UsageCategoryEnum.Data.ordinal() + " AND " +
                    "u.app_version_id IS NOT NULL" + uidWhereClause + " AND " +
                    "u.timestamp >= " + startTimestamp + " AND " +
                    "u.timestamp < " + endTimestamp + " AND " +
                    buildPlanConfigClause("u.plan_config_id", planConfigs, false) +
                    buildUsageFilterClause(filterType) +
                    " GROUP BY uid" +
                    (restrictToTopApps ? (" ORDER BY SUM(u.ingress_usage) + SUM(u.egress_usage) DESC " + limitClause) : "");

            // Get the UsageRow[]
            GenericRawResults<Usage> appDataUsage = this.databaseHelper.getUsageDao().queryRaw(query, new RawRowMapper<Usage>()
            {
                @Override
                public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                {
                    Usage usage = new Usage();
                    // Every row is stamped with the range start and the first plan, whatever the
                    // rows it sums.
                    usage.setUsageTimestamp(new Date(startTimestamp));
                    usage.setUsageCategory(UsageCategoryEnum.Data);
                    usage.setPlanConfig(planConfigs.size() > 0 ? planConfigs.get(0) : null);
                    // Column 2, MAX(av.id), is loaded with one query per app.
                    usage.setAppVersion(PersistentStoreManager.this.databaseHelper.getAppVersionDao().queryForId(Integer.valueOf(resultColumns[2])));
                    usage.setIngressUsage(Long.valueOf(Long.valueOf(resultColumns[0])));
                    usage.setEgressUsage(Long.valueOf(Long.valueOf(resultColumns[1])));
                    return usage;
                }
            });

            // Populate the list
            usageList.addAll(appDataUsage.getResults());
            Logger.format("<--> fetchAppDataUsage(%d,%d,%s => [%d]",
                    startTimestamp,
                    endTimestamp,
                    formatPlanConfigs(planConfigs),
                    usageList.size());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> fetchAppDataUsage(error [%s])", e.getMessage()));
        }

        return usageList;
    }
    
    /**
     * Fetches face time usage for apps over a period of time
     * 
     * @param startTimestamp
     *            The timestamp to query usage after (inclusive)
     * @param endTimestamp
     *            The timestamp to query usage before (exclusive)
     * @param planConfigs
     *            The plan configs to restrict the query to
     * @return The populated App usage entities
     */
    private List<Usage> fetchAppFaceTimeUsage(final long startTimestamp, final long endTimestamp, final List<PlanConfig> planConfigs)
    {
        // Rows overlapping the range are chosen; the plan clause is nullable and parenthesised,
        // and HAVING drops apps whose summed overlap is 0.
        final List<Usage> usageList = new ArrayList<Usage>();

        try
        {
            // Query for the face time usage
            final String query = "SELECT " +
            // Sum the part of each call that lies within the period, then divide by 1000 to get seconds
                    "(SUM(" +
                    "MAX(0, " +
                    StringFormatUtil.format("MIN(%d,u.timestamp + u.ingress_usage)", endTimestamp) +
                    " - " +
                    StringFormatUtil.format("MAX(%d,u.timestamp)", startTimestamp) +
                    "))) / 1000 as duration, " +
                    "MAX(av.id) as app_version_id, " +
                    "MAX(a.display_name) as display_name, " +
                    "a.uid as uid " +
                    "FROM usage as u " +
                    "LEFT JOIN app_version as av on u.app_version_id=av.id " +
                    "LEFT JOIN app as a on av.app_id=a.id " +
                    "WHERE " +
                    "u.usage_category = " + UsageCategoryEnum.FaceTime.ordinal() + " AND " +
                    "u.app_version_id IS NOT NULL AND " +
                    "u.timestamp < " + endTimestamp + " AND " +
                    "u.timestamp + u.ingress_usage > " + startTimestamp + " AND " +
                    "(" + buildPlanConfigClause("u.plan_config_id", planConfigs, true) + ")" +
                    " GROUP BY uid " +
                    "HAVING duration > 0";

            // Get the UsageRow[]
            GenericRawResults<Usage> appFaceTimeUsage = this.databaseHelper.getUsageDao().queryRaw(query, new RawRowMapper<Usage>()
            {
                // Worked example: for the range 1000 to 5000, a call at 0 lasting 3000 adds
                // MIN(5000, 3000) − MAX(1000, 0) = 2000, which is 2 after division by 1000.
                @Override
                public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                {
                    Usage usage = new Usage();
                    usage.setUsageTimestamp(new Date(startTimestamp));
                    usage.setUsageCategory(UsageCategoryEnum.FaceTime);
                    usage.setPlanConfig(planConfigs.size() > 0 ? planConfigs.get(0) : null);
                    usage.setAppVersion(PersistentStoreManager.this.databaseHelper.getAppVersionDao().queryForId(Integer.valueOf(resultColumns[1])));
                    // The duration goes into ingressUsage; egress is left unset.
                    usage.setIngressUsage(Long.valueOf(resultColumns[0]));
                    return usage;
                }
            });

            // Populate the list
            usageList.addAll(appFaceTimeUsage.getResults());
            Logger.format("<--> fetchAppFaceTimeUsage(%d,%d,%s => [%d]",
                    startTimestamp,
                    endTimestamp,
                    formatPlanConfigs(planConfigs),
                    usageList.size());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> fetchAppFaceTimeUsage(error [%s])", e.getMessage()));
        }

        return usageList;
    }
    
    /**
     * Builds a SQL query used for querying application installation events.
     * For each app, only the first event found in the chosen timestamp order is selected.
     * @param eventTypes - A list of eventTypes to include with an 'IN' clause.
     * @param ascending - Specifies whether events are ordered with the earliest event first
     * @param beforeTimestamp - Only events with a timestamp less than this value are considered
     * @return The SQL string
     */
    private static String buildAppInstallationQuery(List<AppInstallationEventTypeEnum> eventTypes, boolean ascending, long beforeTimestamp)
    {
        // The outer query returns package name, version id, event type, plan id, timestamp and
        // event id; callers read column 5, ai.id.
        StringBuilder querySB = new StringBuilder();
        querySB.append("SELECT ");
        querySB.append("a.package_name,");
        querySB.append("ai.app_version_id, ");
        querySB.append("ai.event_type, ");
        querySB.append("ai.plan_config_id, ");
        querySB.append("ai.timestamp, ");
        querySB.append("ai.id ");
        querySB.append("FROM ");
        querySB.append("app_installation_event ai,");
        querySB.append("app_version av,");
        querySB.append("app a ");
        querySB.append(WHERE + " ");
        querySB.append("ai.app_version_id = av.id");
        querySB.append(" AND av.app_id = a.id");
        // The IN list comes from a second query that groups events by app and, per app, runs a
        // correlated subquery returning the one qualifying event id in the chosen order.
        querySB.append(" AND ai.id IN (");
            querySB.append("SELECT");
            querySB.append(OPEN_BRACKET);
            querySB.append("SELECT ");
            querySB.append("ai2.id ");
            querySB.append("FROM ");
            querySB.append("app_installation_event ai2,");
            querySB.append("app_version av2,");
            querySB.append("app a2 ");
            querySB.append(WHERE + " ");
            querySB.append("ai2.app_version_id = av2.id");
            querySB.append(" AND av2.app_id = a2.id");
            querySB.append(" AND a2.id = a.id");
            // Only events strictly before beforeTimestamp are considered.
            querySB.append(" AND ai2.timestamp < ").append(beforeTimestamp);
            querySB.append(" AND ai2.event_type IN (").append(StringUtils.join(eventTypes, ",")).append(")");
            // ASC picks each app's earliest qualifying event, DESC its latest.
            querySB.append(" " + ORDER_BY + " ai2.timestamp ").append(ascending ? ASC : DESC);
            querySB.append(" LIMIT 1");
            querySB.append(CLOSE_BRACKET);
            querySB.append(" FROM ");
            querySB.append("app a,");
            querySB.append("app_installation_event ai,");
            querySB.append("app_version av ");
            querySB.append(WHERE + " ");
            querySB.append("ai.app_version_id = av.id");
            querySB.append(" AND av.app_id = a.id ");
            querySB.append(GROUP_BY + " a.id");
            querySB.append(CLOSE_BRACKET);
        return querySB.toString();
    }
    
    /**
     * Convenience method to return a description for the parent cause
     * of a SQLException.
     * @param ex - The SQLException
     * @return The description as a string
     */
    private String describeCause(SQLException ex)
    {
        // Only the exception's causes are described, not the exception itself.
        return describeThrowable(ex.getCause());
    }

    /**
     * Generates a string using a <code>Throwable's</code> associated cause.
     * Naturally, this can call itself recursively - once for each parent cause.
     * @param throwable - The <code>Throwable</code>
     * @return The description of the parent cause of <code>throwable</code>.
     */
    private String describeThrowable(Throwable throwable)
    {
        StringBuilder sb = new StringBuilder();
        if (throwable != null)
        {
            // Each level adds one pair of brackets around the description of its cause: a cause
            // with one further cause gives [[]], and a null throwable gives an empty string.
            sb.append(String.format("[%s]", describeThrowable(throwable.getCause())));
        }
        return sb.toString();
    }
    
    /**
     * Refreshes the <code>ZeroRatedAppRule</code> map for a given
     * <code>PlanConfig</code>.
     * @param planConfig - The <code>PlanConfig PlanConfig</code> associated
     * with the zero rated app rules
     */
    private void refreshZeroRatedAppRulesMapForPlanConfig(PlanConfig planConfig)
    {
        new StringBuilder("refreshZeroRatedAppRulesMapForPlanConfig planConfig: ").append(planConfig);
        // Removing the entry forces the fetch below to query the database and cache fresh rules
        // for the plan.
        synchronized (this.databaseHelper.zeroRatedAppRulesByPlan)
        {
            List<ZeroRatedAppRule> rules = this.databaseHelper.zeroRatedAppRulesByPlan.get(planConfig);
            if (rules != null)
            {
                this.databaseHelper.zeroRatedAppRulesByPlan.remove(planConfig);
            }
        }
        fetchAllZeroRatedAppRulesForPlanConfig(planConfig);
    }
    
    public final boolean createZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot)
    {
        boolean result = false;

        try
        {
            PlanConfig planConfig = timeSlot.getPlanConfig();
            Dao<ZeroRatedTimeSlot, Integer> zeroRatedTimeSlotDao = this.databaseHelper.getZeroRatedTimeSlotDao();
            result = zeroRatedTimeSlotDao.create(timeSlot) == 1;
            // The plan's cached time slots are dropped after the insert.
            refreshZeroRatedTimeSlotMapForPlanConfig(planConfig);
            Logger.format("<--> createZeroRatedTimeSlot(%s)", timeSlot.toString());
        }
        catch (SQLException e)
        {
            Logger.format("<--> createZeroRatedTimeSlot(error [%s])", e.getMessage());
        }

        return result;
    }
    
    public final boolean updateZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot)
    {
        boolean result = false;

        try
        {
            PlanConfig planConfig = timeSlot.getPlanConfig();
            Dao<ZeroRatedTimeSlot, Integer> zeroRatedTimeSlotDao = this.databaseHelper.getZeroRatedTimeSlotDao();
            result = zeroRatedTimeSlotDao.update(timeSlot) == 1;
            // The plan's cached slots are dropped even when no row was updated.
            refreshZeroRatedTimeSlotMapForPlanConfig(planConfig);
            Logger.format("<--> updateZeroRatedTimeSlot(%s)", timeSlot.toString());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> updateZeroRatedTimeSlot(error [%s])", e.getMessage()));
        }

        return result;
    }
    
    public final boolean deleteZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot)
    {
        boolean result = false;

        try
        {
            PlanConfig planConfig = timeSlot.getPlanConfig();
            Dao<ZeroRatedTimeSlot, Integer> zeroRatedTimeSlotDao = this.databaseHelper.getZeroRatedTimeSlotDao();
            result = zeroRatedTimeSlotDao.delete(timeSlot) == 1;
            // The plan's cached slots are dropped whatever the delete count.
            refreshZeroRatedTimeSlotMapForPlanConfig(planConfig);
            Logger.format("<--> deleteZeroRatedTimeSlot(%s)", timeSlot.toString());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> deleteZeroRatedTimeSlot(error [%s])", e.getMessage()));
        }

        return result;
    }
    
    /**
     * Deletes all <code>ZeroRatedTimeSlots</code> of a <code>PlanConfig</code> in one transaction.
     */
    @Override
    public final boolean wipeTimeSlots(final PlanConfig config)
    {
        boolean result = false;
        try
        {
            // Deletes every slot of the plan and drops its cache entry in one transaction.
            result = TransactionManager.callInTransaction(
                    this.databaseHelper.getConnectionSource(), new Callable<Boolean>()
                    {
                        @Override
                        public Boolean call() throws Exception
                        {
                            DeleteBuilder<ZeroRatedTimeSlot, Integer> db = PersistentStoreManager.this.databaseHelper.getZeroRatedTimeSlotDao().deleteBuilder();
                            db.where().eq("plan_config_id", config);
                            db.delete();
                            refreshZeroRatedTimeSlotMapForPlanConfig(config);
                            return true;
                        }
                    });
        }
        catch (Exception e)
        {
            Logger.error(LOGTAG, Logger.format("<--> wipeZeroRatedTimeSlotsForPlanConfig(error [%s])", e.getMessage()));
        }
        return result;
    }

    /**
     * Gets the <code>ZeroRatedTimeSlots</code> of a <code>PlanConfig</code>, loading
     * them into the cache when they are not cached yet.
     */
    @Override
    public final List<ZeroRatedTimeSlot> getTimeSlots(PlanConfig planConfig)
    {
        new StringBuilder("fetchAllZeroRatedTimeSlotsForPlanConfig. PlanConfig: ").append(planConfig);
        List<ZeroRatedTimeSlot> ret;
        // The check and the load run under the map's lock; the list is cached per plan and ordered
        // by id, highest first.
        synchronized (this.databaseHelper.zeroRatedTimeSlotsByPlan)
        {
            ret = this.databaseHelper.zeroRatedTimeSlotsByPlan.get(planConfig);
            if (ret == null)
            {
                try
                {
                    QueryBuilder<ZeroRatedTimeSlot, Integer> qb = this.databaseHelper.getZeroRatedTimeSlotDao().queryBuilder();
                    Where<ZeroRatedTimeSlot, Integer> where = qb.where();
                    where.in("plan_config_id", planConfig);
                    qb.orderBy("id", false);
                    ret = qb.query();
                    this.databaseHelper.zeroRatedTimeSlotsByPlan.put(planConfig, ret);
                    Logger.format("<--> fetchAllZeroRatedTimeSlotsForPlanConfig(planConfig [%d] > [%d])", planConfig.getId(), ret.size());
                }
                catch (SQLException ex)
                {
                    // Errors give an empty list that is not cached, so the next call queries
                    // again.
                    ret = new ArrayList<ZeroRatedTimeSlot>();
                    Logger.error(LOGTAG, Logger.format("<--> fetchAllZeroRatedTimeSlotsForPlanConfig(SQLException [%s])", ex.getMessage()));
                }
                catch (Exception ex)
                {
                    ret = new ArrayList<ZeroRatedTimeSlot>();
                    Logger.error(LOGTAG, Logger.format("<--> fetchAllZeroRatedTimeSlotsForPlanConfig(error [%s])", ex.getMessage()));
                }
            }
        }
        return ret;
    }

    /**
     * True when the plan config has at least one zero-rated time slot.
     */
    @Override
    public final boolean hasTimeSlots(PlanConfig planConfig)
    {
        return !getTimeSlots(planConfig).isEmpty();
    }
    
    /**
     * Refreshes the <code>ZeroRatedTimeSlot</code> map for a given
     * <code>PlanConfig</code>.
     * 
     * @param planConfig - The <code>PlanConfig</code> associated with the
     * <code>ZeroRatedTimeSlots</code>
     */
    private void refreshZeroRatedTimeSlotMapForPlanConfig(PlanConfig planConfig)
    {
        new StringBuilder("refreshZeroRatedTimeSlotMapForPlanConfig planConfig: ").append(planConfig);
        synchronized (this.databaseHelper.zeroRatedTimeSlotsByPlan)
        {
            List<ZeroRatedTimeSlot> timeSlots = this.databaseHelper.zeroRatedTimeSlotsByPlan.get(planConfig);
            if (timeSlots != null)
            {
                // Dropping the entry makes the next getTimeSlots call reload the plan's slots from
                // the database.
                this.databaseHelper.zeroRatedTimeSlotsByPlan.remove(planConfig);
            }
        }
        fetchAllZeroRatedAppRulesForPlanConfig(planConfig);
    }
    
    public final boolean addWidgetConfig(WidgetConfig widgetConfig)
    {
        boolean result = false;

        try
        {
            // True only when exactly one row was inserted.
            result = this.databaseHelper.getWidgetConfigDao().create(widgetConfig) == 1;
            Logger.format("<--> addWidgetConfig(%s)", widgetConfig.toString());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> addWidgetConfig(error [%s])", e.getMessage()));
        }

        return result;
    }
    
    @Override
    public final boolean updateWidgetConfig(WidgetConfig widgetConfig)
    {
        boolean result = false;

        try
        {
            // Every column is written, matched by id.
            result = this.databaseHelper.getWidgetConfigDao().update(widgetConfig) == 1;
            Logger.format("<--> updateWidgetConfig(%s)", widgetConfig.toString());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> updateWidgetConfig(error [%s])", e.getMessage()));
        }

        return result;
    }

    /**
     * Updates only the width and height of a stored <code>WidgetConfig</code>.
     */
    @Override
    public final boolean updateWidgetSize(WidgetConfig widgetConfig)
    {
        boolean result = false;

        try
        {
            UpdateBuilder<WidgetConfig, Integer> ub = this.databaseHelper.getWidgetConfigDao().updateBuilder();
            // Only width and height are written, matched by id; other columns keep their stored
            // values.
            ub.where().eq("id", widgetConfig.getId());
            ub.updateColumnValue("width", widgetConfig.getWidth());
            ub.updateColumnValue("height", widgetConfig.getHeight());
            result = ub.update() == 1;
            Logger.format("<--> updateWidgetConfig(%s)", widgetConfig.toString());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> updateWidgetConfig(error [%s])", e.getMessage()));
        }

        return result;
    }

    @Override
    public final boolean deleteWidgetConfigs(List<WidgetConfig> widgetConfigs)
    {
        boolean result = false;

        try
        {
            // True only when every config in the list was deleted.
            result = this.databaseHelper.getWidgetConfigDao().delete(widgetConfigs) == widgetConfigs.size();
            Logger.format("<--> deleteWidgetConfigs(%s)", widgetConfigs.size());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> deleteWidgetConfigs(error [%s])", e.getMessage()));
        }

        return result;
    }

    /**
     * Replaces the stored widget configs with the given ones, in one transaction.
     */
    @Override
    public final boolean replaceWidgets(final List<WidgetConfig> widgetConfigs)
    {
        boolean result = false;
        try
        {
            result = TransactionManager.callInTransaction(
                    this.databaseHelper.getConnectionSource(), new Callable<Boolean>()
                    {
                        @Override
                        public Boolean call() throws Exception
                        {
                            Dao<WidgetConfig, Integer> dao = PersistentStoreManager.this.databaseHelper.getWidgetConfigDao();
                            // All stored configs are deleted first, then the given ones inserted,
                            // in one transaction; returning false does not roll back, only an
                            // exception does.
                            dao.deleteBuilder().delete();
                            int created = 0;
                            for (WidgetConfig widgetConfig : widgetConfigs)
                            {
                                created += dao.create(widgetConfig);
                            }
                            return created == widgetConfigs.size();
                        }
                    });
            Logger.format("<--> replaceWidgetConfigs(%d)", widgetConfigs.size());
        }
        catch (Exception e)
        {
            Logger.error(LOGTAG, Logger.format("<--> replaceWidgetConfigs(error [%s])", e.getMessage()));
        }
        return result;
    }

    @Override
    public final List<WidgetConfig> getAllWidgets()
    {
        List<WidgetConfig> ret;
        try
        {
            ret = this.databaseHelper.getWidgetConfigDao().queryForAll();
            Logger.format("<--> fetchAllWidgetConfigs(%d)", ret.size());
        }
        catch (SQLException e)
        {
            ret = new ArrayList<WidgetConfig>();
            Logger.error(LOGTAG, Logger.format("<--> fetchAllWidgetConfigs(SQLException [%s])", e.getMessage()));
        }

        return ret;
    }
    
    @Override
    public final WidgetConfig getWidgetById(int widgetId)
    {
        Logger.format("--> fetchAllWidgetConfigs(%d)", widgetId);
        WidgetConfig widgetConfig = null;
        try
        {
            // queryForId also returns null for an unknown id.
            widgetConfig = this.databaseHelper.getWidgetConfigDao().queryForId(widgetId);
        }
        catch (SQLException e)
        {
            // Returns null when the lookup fails
        }
        return widgetConfig;
    }

    /**
     * Gets the phone numbers that have usage, ordered by their total usage, highest first.
     */
    @Override
    public final List<PhoneNumber> getAllPhoneNumbers()
    {
        List<PhoneNumber> ret;

        try
        {
            QueryBuilder<Usage, Integer> usageQb = this.databaseHelper.getUsageDao().queryBuilder();
            QueryBuilder<PhoneNumber, Integer> phoneNumberQb = this.databaseHelper.getPhoneNumberDao().queryBuilder();
            // Numbers are joined to their usage; grouping by number and ordering by summed traffic
            // puts the most used first, and numbers with no usage are left out by the join.
            phoneNumberQb.join(usageQb);
            usageQb.where().isNotNull("phone_number_id");
            usageQb.groupBy("phone_number_id");
            usageQb.orderByRaw("(SUM(egress_usage) + SUM(ingress_usage)) DESC");
            ret = phoneNumberQb.query();
            Logger.format("<--> fetchMostUsedPhoneNumbers(%d)", ret.size());
        }
        catch (SQLException e)
        {
            ret = new ArrayList<PhoneNumber>();
            Logger.error(LOGTAG, Logger.format("<--> fetchMostUsedPhoneNumbers(SQLException [%s])", e.getMessage()));
        }

        return ret;
    }
    
    @Override
    public final List<PhoneNumber> getPhoneNumbersBetween(long startTimestamp, long endTimestamp)
    {
        List<PhoneNumber> ret;

        try
        {
            QueryBuilder<Usage, Integer> usageQb = this.databaseHelper.getUsageDao().queryBuilder();
            QueryBuilder<PhoneNumber, Integer> phoneNumberQb = this.databaseHelper.getPhoneNumberDao().queryBuilder();
            phoneNumberQb.join(usageQb);
            phoneNumberQb.distinct();

            // BETWEEN includes both ends, unlike the half-open ranges elsewhere; distinct lists
            // each number once although it has many usage rows.
            usageQb.where()
                    .isNotNull("phone_number_id")
                    .and()
                    .raw(String.format(Locale.ENGLISH, "%s BETWEEN %d AND %d", "`usage`.`timestamp`", startTimestamp, endTimestamp));
            ret = phoneNumberQb.query();
            Logger.format("<--> fetchPhoneNumbersUsedBetween(%d)", ret.size());
        }
        catch (SQLException e)
        {
            ret = new ArrayList<PhoneNumber>();
            Logger.error(LOGTAG, Logger.format("<--> fetchPhoneNumbersUsedBetween(SQLException [%s])", e.getMessage()));
        }

        return ret;
    }
    
    @Override
    public final boolean savePlanCost(PlanCostCalculation planCostCalculation)
    {
        boolean result = false;

        try
        {
            // createOrUpdate inserts or replaces by id; any changed line counts as success.
            result = this.databaseHelper.getPlanCostCalculationDao().createOrUpdate(planCostCalculation).getNumLinesChanged() > 0;
            Logger.format("<--> createOrUpdatePlanCostCalculation(%s)", planCostCalculation.toString());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> createOrUpdatePlanCostCalculation(error [%s])", e.getMessage()));
        }

        return result;
    }
    
    @Override
    public final boolean removePlanCost(PlanCostCalculation planCostCalculation)
    {
        boolean result = false;

        try
        {
            // True only when exactly one row was deleted.
            result = this.databaseHelper.getPlanCostCalculationDao().delete(planCostCalculation) == 1;
            Logger.format("<--> removePlanCostCalculation(%s)", planCostCalculation.toString());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> removePlanCostCalculation(error [%s])", e.getMessage()));
        }

        return result;
    }

    @Override
    public final TelephonyLog getTelephonyLog(UsageCategoryEnum usageCategoryEnum, int usageId)
    {
        TelephonyLog telephonyLog = null;
        try
        {
            QueryBuilder<TelephonyLog, Integer> qb = this.databaseHelper.getTelephonyLogDao().queryBuilder();
            // Matches both category and log_id; the log prints 0 when nothing is found.
            qb.where().eq("usage_category", usageCategoryEnum).and().eq("log_id", usageId);
            telephonyLog = qb.queryForFirst();
            Logger.format("<--> fetchTelephonyLogById(%d): %d", usageId, telephonyLog == null ? 0 : telephonyLog.getId());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> fetchTelephonyLogById(SQLException [%s])", e.getMessage()));
        }

        return telephonyLog;
    }

    @Override
    public final List<PlanCostCalculation> getPlanCosts(int availablePlanId)
    {
        List<PlanCostCalculation> ret = new ArrayList<PlanCostCalculation>();
        try
        {
            QueryBuilder<PlanCostCalculation, Integer> qb = this.databaseHelper.getPlanCostCalculationDao().queryBuilder();
            qb.where().eq("available_plan_id", availablePlanId);
            // Ordered by start date, oldest first; empty list on error.
            qb.orderBy("start_date", true);
            ret = qb.query();
            Logger.format("<--> fetchAvailablePlanCostCalculationsForPlan(=> [%d])", ret.size());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> fetchAvailablePlanCostCalculationsForPlan(error [%s])", e.getMessage()));
        }

        return ret;
    }

    @Override
    public final boolean saveTelephonyLog(TelephonyLog telephonyLog)
    {
        boolean result = false;
        try
        {
            // True only when exactly one row was inserted.
            result = this.databaseHelper.getTelephonyLogDao().create(telephonyLog) == 1;
            Logger.format("<--> createTelephonyLog(%s)", telephonyLog.toString());
        }
        catch (SQLException e)
        {
            Logger.format("<--> createTelephonyLog(error [%s])", e.getMessage());
        }

        return result;
    }
    

}
