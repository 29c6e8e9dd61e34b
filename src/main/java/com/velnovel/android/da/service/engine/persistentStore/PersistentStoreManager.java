package com.velnovel.android.da.service.engine.persistentStore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.DataRolloverUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.persistentStore.legacy.LegacyImportHelper;
import com.velnovel.android.da.service.engine.persistentStore.trim.TrimScheduler;
import com.velnovel.android.da.service.engine.persistentStore.trim.UsageTrimmer;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Manages access to the persistent store.
 */
public class PersistentStoreManager implements StoreFacade, EngineAware, Action
{
    // -------------------------------------------------------------------------------------------
    // BEGIN: Statics
    // -------------------------------------------------------------------------------------------
    
    private static volatile   PersistentStoreManager   instance         = null;
    
    /**
     * Adds a default plan config with the given mode and roaming flag to newPlanConfigs, unless
     * planConfigs already holds one.
     */
    static void addMissingPlanConfig(List<PlanConfig> planConfigs, List<PlanConfig> newPlanConfigs,
            MobileSubscriber subscriber, PlanModeTypeEnum planModeType, Date startDate, boolean isRoaming)
    {
        // A config counts as present only when both its mode and its roaming flag match. For
        // example, an existing non-roaming config of one mode does not stop a roaming config of
        // that mode from being added. newPlanConfigs is not searched, so two calls against the
        // same planConfigs add two configs.
        for (PlanConfig existing : planConfigs)
        {
            if (existing.getPlanModeType() == planModeType && existing.getIsRoaming() == isRoaming)
            {
                return;
            }
        }
        // Defaults: data category, no limit and no adjustment, one monthly recurring interval
        // starting at startDate.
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
        // Only Wifi configs start out marked configured; every other mode starts unconfigured with
        // a limit of 0.
        planConfig.setIsConfigured(planModeType == PlanModeTypeEnum.Wifi);
        newPlanConfigs.add(planConfig);
    }
    
    /**
     * @return The singleton instance of the Pers Store Manager
     */
    public static PersistentStoreManager getInstance()
    {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each building one. The field is
        // volatile so a second thread never sees a partly built instance.
        if (instance == null)
        {
            synchronized (PersistentStoreManager.class)
            {
                if (instance == null)
                {
                    instance = new PersistentStoreManager();
                }
            }
        }
        
        return instance;
    }
    
    // -------------------------------------------------------------------------------------------
    // END: Statics
    // BEGIN: Lifecycle
    // -------------------------------------------------------------------------------------------
    
    public PersistentStoreHelper      databaseHelper     = null;
    /**
     * engine and databaseHelper stay null until onEngineReady runs. Every store method
     * dereferences databaseHelper, so calling one earlier throws NullPointerException.
     */
    public Engine                     engine       = null;
    public Boolean enabled;
    
    // Singleton.
    private PersistentStoreManager ()
    {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void run ()
    {
    }

    /**
     * @return
     *      The handle to the underlying database that we are using to store information in
     */
    @Override
    public final PersistentStoreHelper getPersistentStore()
    {
        // Null until onEngineReady has run.
        return this.databaseHelper;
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
        // Each call builds a new helper from the engine's context and configured database name,
        // replacing the previous one.
        this.databaseHelper = new PersistentStoreHelper(this.engine.getContext(),
                this.engine.getConfiguration().getDatabaseName());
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
        Context context = engine.getContext();
        // Backups go under the external storage root at /mdm/backup; prepareDatabaseExtract and
        // extractDatabase build the same path by hand, so the three must change together.
        File backupDirectory = new File(Environment.getExternalStorageDirectory() + "/mdm/backup");
        backupDirectory.mkdirs();
        File backupFile = new File(backupDirectory, fileName);
        // A null databaseName means the database this manager's helper opened.
        databaseName = (databaseName == null) ? dbHelper.databaseName : databaseName;
        boolean retValue = AppUtil.copyFile2(PersistentStoreHelper.getDatabaseFile(context, databaseName), backupFile);
        Logger.format("<-- dump(%s)", String.valueOf(retValue));
        
        return retValue;
    }

    /**
     * Runs the import task in the background.
     */
    public final void executeBackgroundTask() {
      LegacyImportHelper importHelper = LegacyImportHelper.getInstance();
      Context context = engine.getContext();
      // The task is an inner instance bound to the LegacyImportHelper singleton and receives the
      // engine's context.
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
        // Requires onEngineReady to have run, since the listeners live on the helper.
        this.databaseHelper.listeners.attachPersistentStore(service);
    }

    /**
     * Remove a listener to Pers Store changes
     * @param service
     *        The service to forget what it hears
     */
    @Override
    public final void detachPersistentStore(PersistentStoreListener service)
    {
        this.databaseHelper.listeners.detachPersistentStore(service);
    }

    // ==========================================================
    // Collapsing
    // ==========================================================

    /**
     * Starts the collapsing task unless collapsing is already under way.
     */
    public final void performAsyncCollapsing() {
      TrimScheduler scheduler = TrimScheduler.getInstance();
      Logger.format("--> performAsyncCollapsing");
      // Starts a collapse only when UsageTrimmer reports none running; otherwise the call does
      // nothing.
      if (!UsageTrimmer.isRunning()) {
          scheduler.new CollapseTask().execute(this);
      }
    }

    /**
     * Static: it acts on the TrimScheduler singleton, not on this instance.
     */
    public static void resetCollapsing() {
      TrimScheduler.getInstance().stopTrimming();
    }

    /**
     * @param network
     *            Mobile Network to create.
     */
    @Override
    public final boolean addNetwork(final MobileNetwork network) {
        int rowCount = 0;
        try {
            Dao<MobileNetwork, Integer> dao = this.databaseHelper.getMobileNetworkDao();
            // create returns the number of rows inserted; only exactly 1 counts as success, and an
            // SQLException leaves it at 0.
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
        int rowCount = 0;
        try {
            final Dao<MobileNetwork, Integer> dao = this.databaseHelper.getMobileNetworkDao();
            // Update is by id, so a network with no stored row changes 0 rows and returns false.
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
    public final MobileNetwork getNetwork(String mcc, String mnc) {
        MobileNetwork network = null;

        try {
            final Dao<MobileNetwork, Integer> dao = this.databaseHelper.getMobileNetworkDao();
            QueryBuilder<MobileNetwork, Integer> query = dao.queryBuilder();
            Where<MobileNetwork, Integer> queryBuilder = query.where();
            // Both codes must match. If several rows match, the first is returned. Null means no
            // match or a query error; the two are not told apart.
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
            // On error the empty list made above is returned, never null.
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
        // An empty string means no extract was produced; on success the compressed file's absolute
        // path is returned.
        if (extractDbFile == null) return "";

        // Compress the database
        final File outputFile = new File(Environment.getExternalStorageDirectory() + "/mdm/backup/extract.db.zlib");
        if (AppUtil.copyFileCompressed2(extractDbFile, outputFile)) {
            filePath = outputFile.getAbsolutePath();
        } else {
            Logger.format("    [%s] does not exist", outputFile.getAbsolutePath());
        }

        // Delete the original file
        if (extractDbFile.exists()) {
            // Delete the journal file
            File journalFile = new File(extractDbFile.getAbsolutePath() + "-journal");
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
            try {
                Logger.format("Opening original database file [%s]", fileName);
                databaseFile = new File(Environment.getExternalStorageDirectory() + "/mdm/backup/" + fileName);
                database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

                // Remove unneeded tables for the database
                database.execSQL("DROP TABLE upgrade_mapping");
                database.execSQL("DROP TABLE triggered_alert");
                database.execSQL("DROP TABLE carrier");

                // Remove unneeded entries from usage table
                database.execSQL("DELETE FROM usage WHERE timestamp < " + startTime + " OR timestamp > " + endTime);
            } catch (final Exception e) {
                Logger.error(PersistentStoreManager.class.getSimpleName(),
                        Logger.format("    Failed to open database. Error [%s]", e.getMessage()));
            } finally {
                // Closed in finally so the copy is released whether the edits succeed or not,
                // before the caller compresses and deletes it.
                if (database != null) {
                    database.close();
                }
            }

            return databaseFile;
        }

        return null;
    }

    @Override
    public final boolean saveSubscriber(final MobileSubscriber subscriber,
            final boolean includePlans) {
        try {
            // The insert runs in a transaction, so it is rolled back if anything in call() throws.
            // False is returned only when that happens; the insert's row count is not checked.
            return TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            // Insert the mobile subscriber
                            PersistentStoreManager.this.databaseHelper.getMobileSubscriberDao().create(subscriber);

                            // Check if we need to fetch the plans as well
                            if (includePlans) {
                                PersistentStoreManager.this.getPlanConfigs(subscriber);
                            }

                            return true;
                        }
                    }

            );
        } catch (final SQLException e) {
            Logger.error(getClass().getSimpleName(),
                    Logger.format("<--> createMobileSubscriber(error [%s])", e.getMessage()));
        }

        return false;
    }

    @Override
    public final boolean updateSubscriber(MobileSubscriber subscriber) {

        int rowCount = 0;
        try {
            final Dao<MobileSubscriber, Integer> dao = this.databaseHelper.getMobileSubscriberDao();
            // Matches by id; 0 rows changed, or an error, gives false.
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
            // If several subscribers share the hashed IMSI, the first is returned; null means no
            // match or a query error.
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
            final int rowCount = planConfigDao.create(planConfig);
            retValue = rowCount == 1;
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
            final int rowCount = planConfigDao.update(planConfig);
            retValue = rowCount == 1;
            Logger.format("<--> updatePlanConfig(%s)", planConfig.toString());

            // Clear the cache of the plans
            DataRolloverUtil.clearCache();
            // Both plan caches are cleared before listeners are notified. Creating a plan config
            // does not clear them.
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
            // The callable reads through getAllPlanConfigs, which logs and swallows its own
            // SQLException. A read failure therefore gives an empty list here rather than a
            // rollback and the error log below.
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
    public final boolean createAlertRule2(final AlertRule alertRule) {
        boolean retValue = false;

        try {
            final Dao<AlertRule, Integer> dao = this.databaseHelper.getAlertRuleDao();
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
    public final boolean updateAlertRule3(final AlertRule alertRule) {
        boolean retValue = false;

        try {
            final Dao<AlertRule, Integer> dao = this.databaseHelper.getAlertRuleDao();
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
    public final boolean deleteAlertRule2(final AlertRule alertRule) {
        try {
            return TransactionManager.callInTransaction(this.databaseHelper.getConnectionSource(),
                    new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            // Delete all triggered alerts
                            final Dao<TriggeredAlert, Integer> alertDao = PersistentStoreManager.this.databaseHelper
                                    .getTriggeredAlertDao();
                            final DeleteBuilder<TriggeredAlert, Integer> deleteBuilder = alertDao
                                    .deleteBuilder();
                            // Triggered alerts are deleted before their rule so none are left
                            // pointing at a removed rule. Both deletes share one transaction, so a
                            // failure in either rolls back the other.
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

                            // Only the rule row decides the result; the number of triggered alerts
                            // deleted, including zero, does not matter. Listeners are notified
                            // inside the transaction, before it commits.
                            return ruleDeleted == 1;
                        }

                    }

            );
        } catch (final SQLException e) {
            Logger.error(PersistentStoreManager.class.getSimpleName(),
                    Logger.format("<--> deleteAlertRule(Id [%d], Error [%s])", alertRule.getId(),
                            e.getMessage()));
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
            // "in" with a single subscriber acts as equality. The join keeps only alert rules
            // whose plan config belongs to this subscriber, and needs a foreign field linking the
            // two tables.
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
            // The plan config object is compared by its id against the foreign column.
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
    public final AlertRule fetchAlertRuleForPlanConfigByName2(final PlanConfig planConfig,
            final String name) {
        AlertRule retValue = null;

        try {
            final Dao<AlertRule, Integer> dao = this.databaseHelper.getAlertRuleDao();
            QueryBuilder<AlertRule, Integer> query = dao.queryBuilder();
            final Where<AlertRule, Integer> queryBuilder = query.where();
            // Both the plan config and the exact name must match; with duplicate names the first
            // row wins.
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
    public final boolean updateTriggeredAlert2(final TriggeredAlert triggeredAlert) {
        boolean retValue = false;

        try {
            final Dao<TriggeredAlert, Integer> dao = this.databaseHelper.getTriggeredAlertDao();
            final int rowCount = dao.update(triggeredAlert);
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
            // Deletes by id; 0 rows means it was not stored. No listener is notified here.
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
            // Half-open range: with startTime 1000 and endTime 2000, an alert at 1000 is included
            // and one at 2000 is not. Passing the AlertRule object to eq compares its id against
            // the foreign column.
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
            // Only alerts not yet acknowledged are returned, despite the method's name.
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
            int rowCount = dao.update(app);
            // Update by id; an app with no stored row gives false.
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

        // Unlike the other fetches this catches every Exception, so runtime failures also yield
        // the empty list.
        try {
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
    public final List<App> getReportableApps() {
        final List<App> retValue = new ArrayList<App>();

        try {
            final Dao<App, Integer> appDao = this.databaseHelper.getAppDao();

            // market_type must be 1 to 4. GROUP BY app_id gives one row per app even when it has
            // several qualifying versions. The mapper below reads column index 1, so app_id must
            // stay second in the select list.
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
                    // Each result row costs one extra lookup by id; the row's package_name column
                    // only drives the ordering.
                    return appDao.queryForId(Integer.valueOf(resultColumns[1]));
                }
            };

            // queryRaw maps each row through the mapper above, so a failed id lookup aborts the
            // whole list.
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
    // Inner Helpers
    // -------------------------------------------------------------------------------------------

    /**
     * Fetches the plan configs of one subscriber.
     */
    private static class FetchPlansCallable implements Callable<List<PlanConfig>>
    {
        // -------------------------------------------------------------------------------------------
        // BEGIN: Attributes
        // -------------------------------------------------------------------------------------------

        private PersistentStoreManager manager = null;
        private MobileSubscriber       subscriber = null;

        // -------------------------------------------------------------------------------------------
        // END: Attributes
        // BEGIN: Lifecycle
        // -------------------------------------------------------------------------------------------

        FetchPlansCallable(final PersistentStoreManager manager, final MobileSubscriber subscriber)
        {
            // The manager is kept so call() can reuse its getAllPlanConfigs.
            this.manager = manager;
            this.subscriber = subscriber;
        }

        // -------------------------------------------------------------------------------------------
        // END: Lifecycle
        // -------------------------------------------------------------------------------------------

        /**
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public List<PlanConfig> call() throws Exception
        {
            List<PlanConfig> result = new ArrayList<PlanConfig>();

            List<PlanConfig> allPlans = this.manager.getAllPlanConfigs();
            for (PlanConfig planConfig : allPlans)
            {
                // Plans are filtered in memory by MobileSubscriber.equals rather than in SQL, so
                // the cost grows with the total number of plan configs, not with this subscriber's
                // count.
                if (planConfig.getSubscriber().equals(this.subscriber))
                {
                    result.add(planConfig);
                }
            }

            return result;

        }

    }

    // -------------------------------------------------------------------------------------------
    // END: Inner Helpers
    // -------------------------------------------------------------------------------------------

}
