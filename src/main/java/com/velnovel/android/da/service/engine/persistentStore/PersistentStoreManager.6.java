package com.velnovel.android.da.service.engine.persistentStore;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanCostCalculation;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.service.engine.core.interfaces.DataAccess;
import com.velnovel.android.da.service.engine.core.interfaces.DataMaintenance;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * PersistentStoreManager acts as the bridge between all persistent data needs and data access operations.
 */
public class PersistentStoreManager implements StoreFacade, DataAccess, DataMaintenance
{
    private static volatile PersistentStoreManager instance;
    public DatabaseHelper databaseHelper;
    public Engine engine;
    public Boolean cachedFlag;

    /**
     * The rules map for the plan config is refreshed whenever the update does not throw, even if
     * no row changed. The result is true only when exactly one row was updated.
     */
    public final boolean updateZeroRatedApp(final ZeroRatedAppRule zeroRatedApp)
    {
        boolean b;
        try {
            final PlanConfig planConfig = zeroRatedApp.getPlanConfig();
            b = databaseHelper.getZeroRatedAppRuleDao().update(zeroRatedApp) == 1;
            refreshZeroRatedAppRulesMapForPlanConfig(planConfig);
            Logger.format("<--> updateZeroRatedApp(%s)", zeroRatedApp.getApp());
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> updateZeroRatedApp(error [%s])", e.getMessage()));
            b = false;
        }
        return b;
    }

    /**
     * As in updateZeroRatedApp, the map is refreshed whenever the delete does not throw, and the
     * result is true only for exactly one deleted row.
     */
    public final boolean deleteZeroRatedApp(final ZeroRatedAppRule zeroRatedApp)
    {
        boolean b;
        try {
            final PlanConfig planConfig = zeroRatedApp.getPlanConfig();
            b = databaseHelper.getZeroRatedAppRuleDao().delete(zeroRatedApp) == 1;
            refreshZeroRatedAppRulesMapForPlanConfig(planConfig);
            Logger.format("<--> deleteZeroRatedApp(%s)", zeroRatedApp.getApp());
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> deleteZeroRatedApp(%s, error [%s])", zeroRatedApp.getApp(), e.getMessage()));
            b = false;
        }
        return b;
    }

    /**
     * The delete and the map refresh run in one transaction, so an exception from the refresh
     * rolls back the deleted rules as well.
     */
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
                    // planConfig is passed as the foreign object; ORMLite compares it by its id in
                    // plan_config_id.
                    db.where().eq("plan_config_id", planConfig);
                    db.delete();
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
    public final boolean createAvailableRegion(AvailableRegion availableRegion)
    {
        boolean b;
        try {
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
    public final List<AvailableRegion> getAllAvailableRegions()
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
    public final AvailableRegion getAvailableRegionByName(final String regionCode)
    {
        AvailableRegion availableRegion;
        try {
            final QueryBuilder<AvailableRegion, Integer> queryBuilder = databaseHelper.getAvailableRegionDao().queryBuilder();
            final Where<AvailableRegion, Integer> where = queryBuilder.where();
            where.eq("region_code", regionCode);
            availableRegion = queryBuilder.queryForFirst();
            Logger.format("<--> fetchAvailableRegionByName([%d])", (availableRegion == null ? -1 : availableRegion.getId()));
        }
        catch (SQLException ex) {
            availableRegion = null;
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAllAvailableRegions(error [%s])", ex.getMessage()));
        }
        return availableRegion;
    }

    /**
     * Looks the region up by the code stored in the region_request_default_region setting; returns
     * null when no region has that code.
     */
    @Override
    public final AvailableRegion getDefaultAvailableRegion()
    {
        final AvailableRegion availableRegion = getAvailableRegionByName(getSettingString("region_request_default_region", ""));
        return availableRegion;
    }

    @Override
    public final boolean wipeAvailableRegions()
    {
        boolean b;
        try {
            databaseHelper.getAvailableRegionDao().deleteBuilder();
            // All region rows are deleted inside one transaction; the result is true unless the
            // delete throws.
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

    /**
     * True only when exactly one row had the code; with no match or with duplicates the result is
     * false, although duplicates are still deleted.
     */
    @Override
    public final boolean deleteAvailableRegion(String regionCode)
    {
        boolean b;
        try {
            final DeleteBuilder<AvailableRegion, Integer> db = databaseHelper.getAvailableRegionDao().deleteBuilder();
            db.where().eq("region_code", regionCode);
            b = db.delete() == 1;
        }
        catch (SQLException e) {
            b = false;
            Logger.error("PersistentStoreManager", Logger.format("<--> wipeAvailableRegions(error [%s])", e.getMessage()));
        }
        return b;
    }

    @Override
    public final boolean createAvailablePlan(AvailablePlan availablePlan)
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
    public final boolean updateAvailablePlan(AvailablePlan availablePlan)
    {
        boolean b = false;
        
        // An id of 0 marks a plan that has not been stored yet, so it is created rather than
        // updated.
        if(availablePlan.getId() == 0) {
            b = createAvailablePlan(availablePlan);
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

    /**
     * Rows with id 0 are created and all others updated, the same rule as updateAvailablePlan.
     * Per-row counts are not checked: the result is true unless any task throws.
     */
    @Override
    public final boolean batchUpdateAvailablePlans(final List<AvailablePlan> plans)
    {
        final Dao<AvailablePlan, Integer> dao = databaseHelper.getAvailablePlanDao();
        boolean b;
        try {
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
    public final List<AvailablePlan> getAllAvailablePlans()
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
    
    /**
     * A row counts as valid when either flag is set, so the user's own plan is returned even when
     * it is not marked valid.
     */
    @Override
    public final List<AvailablePlan> getAllValidAvailablePlans()
    {
        List<AvailablePlan> availablePlans;
        try {
            final QueryBuilder<AvailablePlan, Integer> qb = databaseHelper.getAvailablePlanDao().queryBuilder();
            final Where<AvailablePlan, Integer> where = qb.where();
            where.eq("is_valid", true).or().eq("is_my_plan", true);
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

    /**
     * Returns an empty list when the query fails, because results are only added after the raw
     * query has completed.
     */
    @Override
    public final List<AvailablePlan> getRecommendedPlans(final int firstRank, final int lastRank, final boolean allowMyPlanInList, final boolean includePlanDetails, final RecommendedPlanFilter recommendedPlanFilter)
    {
        final List<AvailablePlan> availablePlans = new ArrayList<AvailablePlan>();

        try {
            final String stmt = buildRecommendedPlansQuery(firstRank, lastRank, allowMyPlanInList, includePlanDetails, recommendedPlanFilter);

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
                    // The flag columns come back as integer text, so any non-zero value is read as
                    // true.
                    plan.setIsMyPlan(Integer.valueOf(rows[10]) != 0);
                    plan.setIsRecommended(Integer.valueOf(rows[11]) != 0);
                    plan.setDeviceCount(Integer.valueOf(rows[12]));
                    plan.setOrder(Integer.valueOf(rows[13]));
                    // Position 14 only exists when the query was built with includePlanDetails, so
                    // this guard must match the flag passed to buildRecommendedPlansQuery.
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

    /**
     * Builds the raw SQL read by getRecommendedPlans. The SELECT column order is fixed: the row
     * mapper reads values by position 0 to 13, and "plan" is appended last as position 14 only
     * when includePlanDetails is set, so reordering or inserting columns here must be mirrored in
     * mapRow.
     */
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
        // Rank bounds apply only when both are given and ordered. For example firstRank 1 and
        // lastRank 3 keep priorities 1 to 3, while the -1, -1 passed by getFilteredPlans skips the
        // bounds and keeps every priority above zero.
        if (firstRank >= 0 && lastRank >= firstRank) {
            qb.append(" AND ").append("recommended_priority").append(" >= ").append(firstRank);
            qb.append(" AND ").append("recommended_priority").append(" <= ").append(lastRank);
        }

        // Device count criteria.
        final int maxLines = recommendedPlanFilter == null ? 0 : recommendedPlanFilter.getMaxLines();
        if (maxLines != 0) {
            qb.append(" AND ").append("device_count").append(" <= ").append(maxLines);
        }

        // Carrier name black list filtering.
        final List<String> filteredCarrierNames = recommendedPlanFilter == null ? null : recommendedPlanFilter.getCarriers();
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
                // Each name is quoted by hand, so embedded single quotes are doubled to keep the
                // literal intact, for example O'Neil becomes 'O''Neil'.
                qb.append('\'').append(filteredCarrierName.replaceAll("'", "''")).append('\'');
            }
            qb.append(") ");
        }
        qb.append(") ");

        // My Plan criteria.
        if (allowMyPlanInList) {
            qb.append(" OR ").append("is_my_plan").append(" = 1");
        } else {
            qb.append(" AND ").append("is_my_plan").append(" <> 1");
        }

        qb.append(" ORDER BY ").append("recommended_priority");

        return qb.toString();
    }

    /**
     * Counts plans still flagged as recommended; updateLastSeenPlanOrder clears that flag on every
     * row, so this returns 0 until plans are flagged again. Returns -1 when the query fails.
     */
    public final int countUnseenRecommendedPlans(final RecommendedPlanFilter recommendedPlanFilter)
    {
        int count = -1;
        try {
            final QueryBuilder<AvailablePlan, Integer> qb = databaseHelper.getAvailablePlanDao().queryBuilder();
            final Where<AvailablePlan, Integer> where = qb.where();
            where.eq("is_recommended", true);
            // With a filter, both the carrier exclusion and the device-count bound are applied,
            // whatever the max-lines value.
            if (recommendedPlanFilter != null) {
                where.and()
                     .notIn("carrier_name",
                            recommendedPlanFilter.getCarriers()).and()
                     .le("device_count", recommendedPlanFilter.getMaxLines());
            }
            qb.setWhere(where);
            count = (int) qb.countOf();
            Logger.format("<--> fetchUnseenRecommendedPlanCount([%d])", count);
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchUnseenRecommendedPlanCount(error [%s])", e.getMessage()));
        }
        return count;
    }

    /**
     * Copies each row's current recommended_priority into last_recommended_priority and clears
     * is_recommended for every row in a single statement.
     */
    @Override
    public final void updateLastSeenPlanOrder()
    {
        try {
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
     * Returns the first plan with the given plan_id, or null when none matches or the query fails.
     */
    @Override
    public final AvailablePlan getAvailablePlanByPlanId(final String id)
    {
        try {
            final QueryBuilder<AvailablePlan, Integer> qb = databaseHelper.getAvailablePlanDao().queryBuilder();
            final Where<AvailablePlan, Integer> where = qb.where();
            where.eq("plan_id", id);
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

    /**
     * Uses the same criteria as getAvailablePlanCount: ranked plans other than the user's own,
     * with names sorted alphabetically. The raw SQL names available_plan directly, so the DAO that
     * runs it only executes the statement. Returns an empty list on any exception.
     */
    public final List<String> getDistinctCarrierNames()
    {
        final List<String> carrierNames = new ArrayList<String>();

        try {
            final String stmt =
                "SELECT DISTINCT " + "carrier_name" + " " +
                "FROM " + "available_plan" + " " +
                "WHERE " + "recommended_priority" + " > 0 " +
                " AND " + "is_my_plan" + " <> 1 " +
                " ORDER BY " + "carrier_name";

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
    
    /**
     * Returns 0 both when no ranked non-own plans exist and when the query fails.
     */
    public final int getAvailablePlanCount()
    {
        int count = 0;
        try {
            final QueryBuilder<AvailablePlan, Integer> q = databaseHelper.getAvailablePlanDao().queryBuilder();
            final Where<AvailablePlan, Integer> where = q.where();
            count = (int) where.gt("recommended_priority", 0).and().eq("is_my_plan", false).countOf();
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> fetchAvailablePlanCount(error [%s])", e.getMessage()));
        }
        return count;
    }
    
    /**
     * Calculation rows are deleted only when exactly one plan row was deleted. The result then
     * reflects the calculation delete: true only when exactly one calculation row matched, so a
     * plan with zero or several calculations yields false even though the plan row is gone.
     */
    @Override
    public final boolean removeAvailablePlan(AvailablePlan plan)
    {
        boolean b = false;
        try {
            b = databaseHelper.getAvailablePlanDao().delete(plan) == 1;
            if(b) {
                final DeleteBuilder<PlanCostCalculation, Integer> db = databaseHelper.getPlanCostCalculationDao().deleteBuilder();
                db.where().eq("available_plan_id", plan.getId());
                return db.delete() == 1;
            }
        }
        catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format("<--> removeAvailablePlan(error [%s])", e.getMessage()));
        }
        return b;
            
    }

    /**
     * Returns the first distinct subscriber referenced by any available plan, loading each id
     * found through queryForId, or null when no plan references a subscriber or the query fails.
     */
    @Override
    public final MobileSubscriber getCurrentMobileSubscriberForAvailablePlans()
    {
        MobileSubscriber mobileSubscriber;
        try {
            final StringBuilder builder = new StringBuilder();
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

    /**
     * The count adds the results of clearing both tables. Stays 0 if the first clear fails, and
     * holds only the plan count if the second one fails.
     */
    @Override
    public final int wipeAllAvailablePlansAndCalculations()
    {
        int rowsModified = 0;
        try {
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
    public final boolean createStoreItem(StoreItem storeItem)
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
    public final boolean wipeStoreItemRecords()
    {
        boolean b;
        try {
            databaseHelper.getStoreItemDao().deleteBuilder();
            // All rows are deleted inside one transaction; the result is true unless the delete
            // throws.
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

    /**
     * Items with a limit of zero are left out; the rest are sorted by type, then by ascending
     * price.
     */
    public final List<StoreItem> getOrderedStoreItems()
    {
        List<StoreItem> storeItems;
        try {
            final QueryBuilder<StoreItem, Integer> qb = databaseHelper.getStoreItemDao().queryBuilder();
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
    public final boolean createCheckInMilestoneItem(CheckInMilestoneItem checkInMilestoneItem)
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
    
    /**
     * Milestones come back in ascending order of points_min, so the lowest threshold is first.
     */
    public final List<CheckInMilestoneItem> getOrderedCheckInMilestones()
    {
        List<CheckInMilestoneItem> checkInMilestoneItems;
        try {
            final QueryBuilder<CheckInMilestoneItem, Integer> qb = databaseHelper.getCheckInMilestoneItemDao().queryBuilder();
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
    public final void wipeCheckInMilestoneItemRecords()
    {
        try {
            TableUtils.clearTable(databaseHelper.getConnectionSource(), CheckInMilestoneItem.class);
        }
        catch (Exception ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> wipeCheckInMilestoneItemRecords(error [%s])", ex.getMessage()));
        }
    }
    
    /**
     * The recommender refresh runs only after a successful insert. Only SQLException is caught
     * here, so other exceptions from the refresh reach the caller.
     */
    public final boolean createCompletedSurvey(CompletedSurvey completedSurvey)
    {
        boolean b;
        try {
            b = databaseHelper.getCompletedSurveyDao().create(completedSurvey) == 1;
            engine.getEngineDelegate().getPlanRecommenderController().refresh();
            Logger.format("<--> createCompletedSurvey(%s)", completedSurvey.toString());
        }
        catch (SQLException ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> createCompletedSurvey(error [%s])", ex.getMessage()));
            b = false;
        }
        return b;
    }

    /**
     * True only when exactly one completion row exists for the survey; no row, duplicate rows and
     * query errors all give false.
     */
    @Override
    public final boolean isSurveyCompleted(int surveyId)
    {
        boolean b = false;
        try {
            final QueryBuilder<CompletedSurvey, Integer> qb = databaseHelper.getCompletedSurveyDao().queryBuilder();
            final Where<CompletedSurvey, Integer> where = qb.where();
            where.eq("survey_id", surveyId);
            final List<CompletedSurvey> comEntries = qb.query();
            b = comEntries.size() == 1;
            Logger.format("<--> isSurveyCompleted(%s)", comEntries.size());
        }
        catch (SQLException ex) {
            Logger.error("PersistentStoreManager", Logger.format("<--> isSurveyCompleted(error [%s])", ex.getMessage()));
        }
        return b;
    }

    /**
     * Joins the ids with commas and no spaces, for example configs 3 and 7 give "3,7".
     */
    private static String joinPlanConfigIds(final List<PlanConfig> planConfigs)
    {
        final List<Integer> ids = new ArrayList<Integer>();

        for (final PlanConfig planConfig : planConfigs) {
            ids.add(Integer.valueOf(planConfig.getId()));
        }

        return StringUtils.join(ids, ",");
    }

    /**
     * For key plan_config_id and configs 3 and 7 this yields "plan_config_id IN (3,7)". When
     * nullable is set and hasNonRoamingWifiPlan accepts the list, " OR plan_config_id IS NULL" is
     * added. Since OR binds looser than AND, callers combining this with other conditions need to
     * wrap it in parentheses.
     */
    private static String buildPlanConfigIdCondition(final String key, final List<PlanConfig> planConfigs, final boolean nullable)
    {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(key).append(" IN (").append(joinPlanConfigIds(planConfigs)).append(")");
        if (nullable && hasNonRoamingWifiPlan(planConfigs)) {
            stringBuilder.append(" OR ").append(key).append(" IS NULL");
        }

        return stringBuilder.toString();
    }
}
