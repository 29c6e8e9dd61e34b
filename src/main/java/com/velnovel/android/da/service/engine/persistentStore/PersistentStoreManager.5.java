package com.velnovel.android.da.service.engine.persistentStore;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.velnovel.android.da.common.util.AlertRuleName;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEventTypeEnum;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 
 * The persistent store manager handles the persistence of engine objects.
 *        
 */
public class PersistentStoreManager implements StoreFacade, EngineAware, Action
{
    private static volatile PersistentStoreManager instance;
    
    /**
     * The {@link PersistentStoreHelper} instance
     */
    public PersistentStoreHelper databaseHelper;

    /**
     * The engine field
     */
    public Engine engine;    

    public Boolean enabled;

    /**
     * Only looks the row up by id; nothing is deleted. Returns true when a row with that id
     * exists, false when none does or the query fails.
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
            
            result = (foundSharedPlanPlanConfig != null);
        }
        catch (SQLException e)
        {
         
            Logger.error("PersistentStoreManager", Logger.format("<--> checkForSharedPlanPlanConfigExistence(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final long addSharedPlanGroup(long startDate, long endDate, SharedPlanGroup sharedPlanGroup)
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
            // The IN against shared_plan_device.id acts as the join condition. The range is
            // half-open: startDate <= timestamp < endDate.
            usageWhere.and( usageWhere.in("shared_plan_device_id", 
                                            new ColumnArg("shared_plan_device", "id")),
                             /* Add Date Range Filters */
                             usageWhere.ge("timestamp", new Date(startDate)),
                             usageWhere.lt("timestamp", new Date(endDate)));
            
            /* Join the device query to the usage query */
            usageQueryBuilder.join(deviceQueryBuilder.join(userQueryBuilder));
            
            /* Specify a Select Raw on the SUM(usage) column */
            usageQueryBuilder.selectRaw("SUM(usage)");
            
            final String[] selectRaw = (String[]) sharedPlanUsageDao.queryRaw(
                                                usageQueryBuilder.prepareStatementString()).getFirstResult();
            
            // SUM yields a null column when no rows match, so the result stays 0. A query error
            // also gives 0, so callers cannot tell an empty range from a failure.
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
    public final long getGroupId(long startDate, long endDate)
    {
        long result = 0;   
        
        try
        {
            final Dao sharedPlanUsageDao = databaseHelper.getSharedPlanUsageDao();
            
            /* Get new usage sum builder */
            final QueryBuilder usageQueryBuilder = sharedPlanUsageDao.queryBuilder();
                        
            /* Append device & date range constraints */
            Where usageWhere = usageQueryBuilder.where();
            // The same half-open date range applies here: startDate <= timestamp < endDate.
            usageWhere.and( /* Add Date Range Filters */
                             usageWhere.ge("timestamp", new Date(startDate)),
                             usageWhere.lt("timestamp", new Date(endDate)),
                             usageWhere.in("shared_plan_device_id", 
                                            new Object[]{null}));
            
            /* Specify a Select Raw on the SUM(usage) column */
            usageQueryBuilder.selectRaw("SUM(usage)");
            
            final String[] selectRaw = (String[]) sharedPlanUsageDao.queryRaw(
                                                usageQueryBuilder.prepareStatementString()).getFirstResult();
            
            if (selectRaw != null && selectRaw[0] != null)
            {
                result += Long.parseLong(selectRaw[0]);
            }
            
            Logger.format("<--> fetchTotalSharedPlanUsageForDevice(%d,%d,%d => [%d])", 
                            startDate, endDate, ((SharedPlanDevice)null).getId(), 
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
            
            // The notify call below runs whenever create returns, even when the count is not 1. It
            // is skipped only when an SQLException is thrown.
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
            // Writes the rule's current fields over its stored row. True only when exactly one row
            // was updated, and listeners are notified either way.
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

    @Override
    public final boolean updateAlertRule2(final SharedPlanAlertRule sharedPlanAlertRule)
    {
        boolean result = false;
     
        try
        {
            // Triggered alerts are deleted before the rule in a single transaction, so a failure
            // in either delete rolls both back and no triggered alert is left pointing at a
            // deleted rule. The notify call runs inside the transaction, before the commit.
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
                    
                    // True only when exactly one rule row was deleted; zero deleted triggered
                    // alerts is still a success.
                    return (deletedRows == 1);
                }
            });
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> deleteSharedPlanAlertRule(Id [%d], Error [%s])", sharedPlanAlertRule.getId(), e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final List<SharedPlanAlertRule> getAlertRulesForSubscriber(MobileSubscriber mobileSubscriber)
    {
        // An empty list is returned on error, never null.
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
            
            // Chains alert rule to plan config to group, so only rules whose plan config belongs
            // to a group of this subscriber are returned.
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
        // Null when nothing matches or the query fails.
        SharedPlanAlertRule result = null;
        
        try
        {
            /* Get new query builder */
            final QueryBuilder<SharedPlanAlertRule, Integer> sharedPlanAlertRuleQueryBuilder = 
                                                            databaseHelper.getSharedPlanAlertRuleDao().queryBuilder();
            /* Add constraints */
            Where<SharedPlanAlertRule,Integer> alertRuleWhere = sharedPlanAlertRuleQueryBuilder.where();
            // Both the plan config and the name must match. If several rules match, queryForFirst
            // returns just one of them.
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
            // Unlike create and update, a delete sends no triggered-alert notification.
            final int deleteCount = databaseHelper.getSharedPlanTriggeredAlertDao().delete(sharedPlanTriggeredAlert);
            
            Logger.format("<--> deleteSharedPlanTriggeredAlert(%s)", sharedPlanTriggeredAlert.toString());
            
            result = (deleteCount == 1);
        }
        catch (SQLException e)
        {

            Logger.error("PersistentStoreManager", Logger.format("<--> deleteSharedPlanTriggeredAlert(error [%s])", e.getMessage()));
        }
        
        return result;
    }

    @Override
    public final boolean updateTriggeredAlert3(SharedPlanTriggeredAlert sharedPlanTriggeredAlert)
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
            // The range is half-open: startDate <= timestamp < endDate, so an alert exactly at
            // endDate falls into the next range.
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
            // Everything in the callable runs in one transaction, so any exception, including a
            // failed cast, rolls back all deletes and inserts and the method returns false.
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
                                (alertRule.getRuleName().endsWith(AlertRuleName.LEGACY_RULE_PLAN_LOWER.label) ||
                                 alertRule.getRuleName().endsWith(AlertRuleName.LEGACY_RULE_PLAN_UPPER.label)))
                            {
                                // Only rule names ending in one of the two legacy labels are kept,
                                // and only when retainLegacyAlertRules is true.
                                legacyAlertRules.add(alertRule);
                            }
                            
                            /*
                             * Better check and see if triggered alerts exist for this rule
                             */ 
                            final DeleteBuilder<TriggeredAlert,Integer> deleteBuilder = triggeredAlertDao.deleteBuilder();
                            
                            // Triggered alerts are purged for every rule, legacy or not, because
                            // the rules themselves are deleted below.
                            deleteBuilder.where().eq("alert_rule_id", alertRule);
                            
                            /* Delete related TriggeredAlert rows */
                            deleteBuilder.delete();   
                        }
                        
                        /*
                         * Add Legacy Alert Rules as new Shared Plan Alert Rules
                         */
                        if (legacyAlertRules.size() > 0 && newPlanConfig.getIsShared())
                        {
                            // The size check runs first, so newPlanConfig is read only when legacy
                            // rules were collected. It must be a SharedPlanPlanConfig to receive
                            // the copies; when it is not shared, the legacy rules are dropped with
                            // the rest.
                            final Dao<SharedPlanAlertRule, Integer> sharedPlanAlertRuleDao = databaseHelper.getSharedPlanAlertRuleDao();
                            
                            for (AlertRule legacyAlertRule : legacyAlertRules)
                            {
                                final SharedPlanAlertRule sharedPlanAlertRule = new SharedPlanAlertRule
                                                                                    (((SharedPlanPlanConfig) newPlanConfig), 
                                                                                    legacyAlertRule);
                                
                                // The copies are built from the in-memory rules that were loaded
                                // earlier, so they are created before the originals are deleted
                                // below.
                                sharedPlanAlertRuleDao.create(sharedPlanAlertRule);
                            }
                        }
                        
                        /* Delete original plan alert rules */
                        final DeleteBuilder<AlertRule,Integer> deleteBuilder = alertRuleDao.deleteBuilder();
                        
                        // Deletes every rule of the old config, including the legacy ones that
                        // were just copied.
                        deleteBuilder.where().eq("plan_config_id", (PlanConfig) planConfig);
                        
                        deleteBuilder.delete();             
                    }
                    
                    /* IPlanConfig is SharedPlanPlanConfig */
                    else
                    {
                        final Dao<SharedPlanAlertRule, Integer> alertRuleDao = databaseHelper.getSharedPlanAlertRuleDao();
                        final Dao<SharedPlanTriggeredAlert,Integer> triggeredAlertDao = databaseHelper.getSharedPlanTriggeredAlertDao();
                        
                        // In the shared branch, no rule is retained or copied and
                        // retainLegacyAlertRules is ignored.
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
                    
                    // Reached only when nothing threw, so true means every delete and copy was
                    // committed.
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
        // Null when there is no earlier event for the app or the query fails.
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
            // Strictly earlier than timestamp, so an event at exactly timestamp is excluded.
            appInstallWhere.and( 
                            
                            /* Add Date Range Filters */
                            appInstallWhere.lt("timestamp", new Date(timestamp)),
                            appInstallWhere.in("app_version_id", new ColumnArg("app_version", "id"))
                        );
            
            /* Limit the number of records to 1 */
            appInstallationDao.orderBy("timestamp", false);
            // Descending order with a limit of 1 picks the latest qualifying event.
            appInstallationDao.limit(1L);
            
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
            
            // Only Install events are matched here.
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
                                                        // Index 5 is read as the event id, so the built
                                                        // query has to return the id as its sixth column.
                                                        // Each row costs one extra lookup by id.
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
            
            // These are the same four types the second half admits, since it excludes only
            // UninstallPending.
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
                            // Index 5 is ai.id in the column list above.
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

    public final boolean createZeroRatedApp2(ZeroRatedAppRule zeroRatedAppRule)
    {
        boolean result = false;
        
        try
        {
            final PlanConfig planConfig = zeroRatedAppRule.getPlanConfig();
            
            /* Create a ZeroRatedAppRule object */
            final int created = databaseHelper.getZeroRatedAppRuleDao().create(zeroRatedAppRule);
            
            // The refresh runs after the insert even when the created count is not 1. An
            // SQLException from the insert skips it.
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
        final List<ZeroRatedAppRule> zeroRatedAppRules = fetchAllZeroRatedAppRulesForPlanConfig2(planConfig);
        
        for (ZeroRatedAppRule ratedApp : zeroRatedAppRules)
        {
            // Returns the first rule in the cached list whose app uid matches, or null when none
            // does.
            if (ratedApp.getApp().getUid() == app.getUid())
            {
                return ratedApp;
            }
        }
        
        return null;
    }
    
    public final List<ZeroRatedAppRule> fetchAllZeroRatedAppRulesForPlanConfig2(PlanConfig planConfig)
    {
        new StringBuilder("fetchAllZeroRatedAppRulesForPlanConfig. PlanConfig: ").append(planConfig);
        
        // Rule lists are cached per PlanConfig, so lookups depend on PlanConfig equality and
        // hashing.
        final Map<PlanConfig, List<ZeroRatedAppRule>> zeroRatedAppRulesByPlan = databaseHelper.zeroRatedAppRulesByPlan;
        
        // Holding the map's lock across the check, query and put means two threads cannot both
        // load the same plan. Other callers wait while the query runs.
        synchronized (zeroRatedAppRulesByPlan)
        {
            List<ZeroRatedAppRule> result = zeroRatedAppRulesByPlan.get(planConfig);
    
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
                    
                    // The cached list is the same instance that is returned, so a caller that
                    // changes it also changes the cache.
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
}
