package com.velnovel.android.da.service.engine.persistentStore;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.velnovel.android.da.common.sdk.SuperApps;
import com.velnovel.android.da.common.sdk.entities.PhoneNumber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanCostCalculation;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.TelephonyLog;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.control.store.PersistentStoreInterface;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEventTypeEnum;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Store facade over the ORMLite DAOs of PersistentStoreHelper. Failures are logged and turned into
 * false, null or empty lists rather than thrown. Time slots and app rules are cached per plan
 * config in maps owned by the helper.
 */
public class PersistentStoreManager implements StoreFacade, PersistentStoreInterface, EngineAware
{
    
    private static final String      LOGTAG                     = "PersistentStoreManager";

    public PersistentStoreHelper     databaseHelper;
    public Engine                    engine;
    public Boolean                   enabled;
    
    
    private static final String      WHERE                      = "WHERE";
    private static final String      GROUP_BY                   = "GROUP BY";
    private static final String      ORDER_BY                   = "ORDER BY";
    private static final String      DESC                       = "DESC";
    private static final String      ASC                        = "ASC";
    
    private static final String      OPEN_BRACKET               = "(";
    private static final String      CLOSE_BRACKET              = ")";
    
    /**
     * The %d slots are filled with bit masks by buildUsageFilterClause, and they are tested
     * against u.flags. Each string starts with "(" so it can be appended after " AND " without
     * changing operator precedence.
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
        // An empty list returns false.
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
                // With these values a row passes if bit 32 is set, or if bit 8 is set and either
                // bit 16 is clear or bit 64 is set.
                whereClause = StringFormatUtil.format(" AND " + ZERO_RATED,
                        32,
                        8,
                        16,
                        64);
                break;
            }
            case NonZeroRatedOnly:
            {
                // 40 is 32|8. A row passes when neither bit 32 nor bit 8 is set, or when bits 8
                // and 16 are both set.
                whereClause = StringFormatUtil.format(" AND " + ZERO_RATED_PERMITTED,
                        40,
                        8,
                        16);
                break;
            }
            case NonZeroRatedWithUsagePermission:
            {
                // 56 is 32|16|8 and 104 is 64|32|8. A row passes when none of 8, 16 or 32 is set,
                // or when bit 64 is set and bits 32 and 8 are both clear.
                whereClause = StringFormatUtil.format(" AND " + ZERO_RATED_ALWAYS_PERMITTED,
                        56,
                        104,
                        64);
                break;
            }
            // Unknown filter types fall through to All and add no condition.
            default:
            case All:
            {
                whereClause = "";
                break;
            }
        }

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
            String uidWhereClause = "";
            String limitClause = "";

            if (restrictToTopApps)
            {
                // Uids at or above the pseudo-app base are excluded from the top-apps query.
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
                    // Every row is stamped with the period start rather than a real usage time. It
                    // is given the first plan config, or null when the list is empty.
                    usage.setUsageTimestamp(new Date(startTimestamp));
                    usage.setUsageCategory(UsageCategoryEnum.Data);
                    usage.setPlanConfig(planConfigs.size() > 0 ? planConfigs.get(0) : null);
                    // Column indexes follow the SELECT order: 0 ingress, 1 egress, 2
                    // app_version_id. Each row costs one more query to load its app version.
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
                    describePlanConfigs(planConfigs),
                    usageList.size());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> fetchAppDataUsage(error [%s])", e.getMessage()));
        }

        // On SQLException the list is returned empty, because rows are added only after the query
        // succeeds.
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
                    buildPlanConfigClause("u.plan_config_id", planConfigs, true) +
                    " GROUP BY uid " +
                    "HAVING duration > 0";

            // Get the UsageRow[]
            GenericRawResults<Usage> appFaceTimeUsage = this.databaseHelper.getUsageDao().queryRaw(query, new RawRowMapper<Usage>()
            {
                @Override
                public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                {
                    Usage usage = new Usage();
                    usage.setUsageTimestamp(new Date(startTimestamp));
                    usage.setUsageCategory(UsageCategoryEnum.FaceTime);
                    usage.setPlanConfig(planConfigs.size() > 0 ? planConfigs.get(0) : null);
                    usage.setAppVersion(PersistentStoreManager.this.databaseHelper.getAppVersionDao().queryForId(Integer.valueOf(resultColumns[1])));
                    // The duration column is in seconds, and it is stored in the ingress usage
                    // field. The egress usage field is left unset.
                    usage.setIngressUsage(Long.valueOf(resultColumns[0]));
                    return usage;
                }
            });

            // Populate the list
            usageList.addAll(appFaceTimeUsage.getResults());
            Logger.format("<--> fetchAppFaceTimeUsage(%d,%d,%s => [%d]",
                    startTimestamp,
                    endTimestamp,
                    describePlanConfigs(planConfigs),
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
            // The correlation refers to the middle query's "app a", not the outermost one, because
            // the middle FROM reuses the same aliases. The innermost query therefore picks one
            // event per app.
            querySB.append(" AND a2.id = a.id");
            // The timestamp bound is strict, so an event exactly at beforeTimestamp is never
            // chosen. When two events share a timestamp, LIMIT 1 does not fix which of them is
            // returned.
            querySB.append(" AND ai2.timestamp < ").append(beforeTimestamp);
            querySB.append(" AND ai2.event_type IN (").append(StringUtils.join(eventTypes, ",")).append(")");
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
            // The middle query yields one chosen event id per app that has any installation event.
            // Apps with no event matching the types and bound contribute NULL, which matches
            // nothing in the outer IN.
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
        // Only the length of the cause chain shows in the result: null gives "", and a throwable
        // with one cause gives "[[]]". No message text is included.
        StringBuilder sb = new StringBuilder();
        if (throwable != null)
        {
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
        // The entry is removed under the map's lock. The reload below runs after the lock is
        // released.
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
            // The plan config is read before the write so the matching cache entry can be
            // refreshed afterwards. The refresh is skipped if the write throws.
            PlanConfig planConfig = timeSlot.getPlanConfig();
            Dao<ZeroRatedTimeSlot, Integer> zeroRatedTimeSlotDao = this.databaseHelper.getZeroRatedTimeSlotDao();
            result = zeroRatedTimeSlotDao.create(timeSlot) == 1;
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
            // The delete and the cache refresh run in one transaction. Any exception rolls back
            // the delete and leaves the result false. Deleting zero rows still returns true.
            result = TransactionManager.callInTransaction(
                    this.databaseHelper.getConnectionSource(), new Callable<Boolean>()
                    {
                        @Override
                        public Boolean call() throws Exception
                        {
                            DeleteBuilder<ZeroRatedTimeSlot, Integer> db = PersistentStoreManager.this.databaseHelper.getZeroRatedTimeSlotDao().deleteBuilder();
                            // ORMLite matches a foreign object column by the object's id.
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
        // The whole lookup and load happens under the map's lock, so concurrent callers for a
        // missing plan load it only once. The cached list instance itself is returned, so changes
        // to it by a caller change the cache.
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
                    // Slots are returned newest id first.
                    qb.orderBy("id", false);
                    ret = qb.query();
                    this.databaseHelper.zeroRatedTimeSlotsByPlan.put(planConfig, ret);
                    Logger.format("<--> fetchAllZeroRatedTimeSlotsForPlanConfig(planConfig [%d] > [%d])", planConfig.getId(), ret.size());
                }
                catch (SQLException ex)
                {
                    // The empty fallback list is not cached, so the next call queries the database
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
     * Refreshes the <code>ZeroRatedTimeSlot</code> map for a given
     * <code>PlanConfig</code>.
     * 
     * @param planConfig - The <code>PlanConfig</code> associated with the
     * <code>ZeroRatedTimeSlots</code>
     */
    private void refreshZeroRatedTimeSlotMapForPlanConfig(PlanConfig planConfig)
    {
        new StringBuilder("refreshZeroRatedTimeSlotMapForPlanConfig planConfig: ").append(planConfig);
        // Removing the entry makes the next getTimeSlots call for this plan reload from the
        // database instead of using the cached list.
        synchronized (this.databaseHelper.zeroRatedTimeSlotsByPlan)
        {
            List<ZeroRatedTimeSlot> timeSlots = this.databaseHelper.zeroRatedTimeSlotsByPlan.get(planConfig);
            if (timeSlots != null)
            {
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
            // Only the width and height columns are written, and other changed fields of
            // widgetConfig are not saved. The result is true only when exactly one row matched the
            // id.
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
            // This is true only when every config in the list was deleted.
            result = this.databaseHelper.getWidgetConfigDao().delete(widgetConfigs) == widgetConfigs.size();
            Logger.format("<--> deleteWidgetConfigs(%s)", widgetConfigs.size());
        }
        catch (SQLException e)
        {
            Logger.error(LOGTAG, Logger.format("<--> deleteWidgetConfigs(error [%s])", e.getMessage()));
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
            // ORMLite returns null for an unknown id, so null means either not found or a failed
            // query.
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
    public final List<PhoneNumber> getMostUsedPhoneNumbers()
    {
        List<PhoneNumber> ret;

        try
        {
            QueryBuilder<Usage, Integer> usageQb = this.databaseHelper.getUsageDao().queryBuilder();
            QueryBuilder<PhoneNumber, Integer> phoneNumberQb = this.databaseHelper.getPhoneNumberDao().queryBuilder();
            // The inner join drops phone numbers with no usage. Grouping and ordering on the usage
            // builder apply to the joined query, which gives the highest total first.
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
            // Without distinct, a phone number would appear once for each usage row in the range.
            phoneNumberQb.distinct();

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
            // This is true when a row was either inserted or updated.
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
            qb.where().eq("usage_category", usageCategoryEnum).and().eq("log_id", usageId);
            // Only the first match is returned. Null means no match or a failed query.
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
            // Costs are returned with the earliest start date first, or as an empty list on error.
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
