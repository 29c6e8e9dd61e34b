package com.velnovel.android.da.service.engine.persistentStore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.ScreenSession;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.planRecommender.RecommenderUsage;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.PlanConfigRepository;
import com.velnovel.android.da.service.alert.PlanRecommenderController;
import com.velnovel.android.da.service.alert.PlanRecommenderController.UsagePeriod;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.persistentStore.entities.CheckInStatusEnum;
import com.velnovel.android.da.service.engine.persistentStore.entities.ReporterCheckIn;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;
import com.velnovel.android.da.service.engine.planmatcher.PlanMatcherManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Store facade over the ORMLite DAOs and raw SQLite. Each method logs database errors and returns
 * a fallback value (false, -1, null or an empty collection) instead of throwing.
 */
public class PersistentStoreManager implements StoreFacade, EngineAware, Action
{
    private static final String TAG = "PersistentStoreManager";
    private static volatile PersistentStoreManager instance = null;
    public PersistentStoreHelper databaseHelper;
    public Boolean enabled;
	public Engine engine;

    
	/*
		WeekDay 0 - 6  Sun - Sat
		Hour 0 - 23
	*/
    @Override
    public final List<RecommenderUsage> getRecommenderUsage(long startTime, long endTime, int sampleRate, UsageCategoryEnum usageCategory)
    {
        // Only the telephony categories are supported. Any other category, or null, is logged and
        // yields an empty list.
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
                if (sampleRate > 1) 
                {
                    // The sample rate is written as a real number so each usage is rounded up per sample
                    usageQuery.append("SUM(CAST(u.ingress_usage / ");
                    // With a sample rate of 60, a usage of 61 gives 61 / 60.0 + 0.99 = 2.0067,
                    // cast to 2; a usage of 60 gives 1.99, cast to 1; a usage of 0 gives 0.99,
                    // cast to 0. An integer divisor would make SQLite truncate first, so 61 / 60
                    // would become 1 before the 0.99 is added.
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
                usageQuery.append(" FROM usage AS u JOIN phone_number AS pn ON u.phone_number_id = pn.id ");
				usageQuery.append(" LEFT JOIN mobile_network AS mn ON mn.id = u.mobile_network_id ");
                usageQuery.append("WHERE u.timestamp >= ");
                usageQuery.append(startTime);
                usageQuery.append(" AND u.timestamp < ");
                usageQuery.append(endTime);
                if(UsageCategoryEnum.Message.equals(usageCategory))
                {
                    // usage_category is stored as the enum ordinal, so reordering
                    // UsageCategoryEnum changes which stored rows match. Message is not stored
                    // itself and stands for SMS plus MMS together.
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
                // Short-code and toll-free numbers are left out of recommender usage.
                usageQuery.append(" AND pn.is_short_code = 0 ");
                usageQuery.append(" AND pn.is_toll_free = 0 ");
                // Rows are grouped by pn.number, not pn.id, so pn.id and mcc are bare columns
                // here. SQLite takes them from one row of each group. mcc comes through the LEFT
                // JOIN, so it is null when the usage row has no mobile network.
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
                        // Column order is 0 ingress, 1 egress, 2 weekday, 3 hour, 4
                        // phone_number_id, 5 mcc, but the constructor takes egress first and
                        // ingress second. Keep the select list and these indexes in step. The hour
                        // is a zero-padded string such as "07", which parseInt turns into 7.
                        RecommenderUsage ru = new RecommenderUsage(usageCursor.getLong(1), usageCursor.getLong(0), usageCursor.getString(5), usageCursor.getInt(4), usageCursor.getInt(2), Integer.parseInt(usageCursor.getString(3)));
                        usageList.add(ru);
                        usageCursor.moveToNext();
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error(TAG, Logger.format2("<--> getTelephonyUsageCursorForPlanRecommendation(error [%s])", e.getMessage()));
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
            // This uses the first Mobile plan config. If that list is empty, the
            // IndexOutOfBoundsException escapes, since only SQLException is caught below.
            IPlanConfig defaultPlanConfig = new PlanConfigRepository(engine.getServiceConfig()).getPlanConfigsByMode(PlanModeTypeEnum.Mobile).get(0);          
            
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
        
            // MIN over no matching rows returns a single null column, which maps to -1, the same
            // value returned on a database error.
            if (result != null && result[0] != null)
                earliestUsageMoment = Long.parseLong(result[0]);     
            else
                earliestUsageMoment = -1;
            
            Logger.format2("<--> fetchFirstUsageMoment(%s)", earliestUsageMoment);
        }
        catch (SQLException e) 
        {
            Logger.error(TAG, Logger.format2("<--> fetchFirstUsageMoment(error [%s])", e.getMessage()));
        }
        
        return earliestUsageMoment;
    }

    @Override
    public final long sumUsageForPlan(IPlanConfig planConfig, UsageCategoryEnum usageCategoryEnum)
    {
        PlanRecommenderController planUpdater = PlanMatcherManager.getInstance().planUpdater;
        long total = 0;
        long max = 0;
        long newMax = 0;
        long ave = 0;

        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.clear(Calendar.MILLISECOND);
        long firstUsageTime = planUpdater.getFirstUsageTime();
        List<UsagePeriod> periods = null;
        // With no recorded first usage, no periods are built. The method then stores a max of "0"
        // and returns 0.
        if (firstUsageTime > 0)
        {
            // Periods run from the UTC midnight of the first usage to today's UTC midnight.
            periods = planUpdater.generatePeriods(IntervalDates.
                            getUtcMidnight(new Date(firstUsageTime)).getTime(),
                    IntervalDates.getUtcMidnight(today.getTime()).getTime());
        }

        if (periods != null && periods.size() > 0)
        {
            for (UsagePeriod period : periods)
            {
                // A shared plan is replaced by the default Mobile plan config before summing; the
                // cast below requires a concrete PlanConfig.
                if (planConfig.getIsShared())
                {
                    // Shared plans are measured against the default mobile plan
                    planConfig = engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false);
                }
                // Each period's sum is scaled by period.scale and truncated to a whole number
                // before it counts toward the total and the maximum.
                long periodTotal = (long) (sumUsage(period.start, period.end, Arrays.asList(new PlanConfig[]
                { (PlanConfig) planConfig }), UsageFilterEnum.NonZeroRatedOnly, usageCategoryEnum) * period.scale);
                total += periodTotal;
                newMax = periodTotal;
                max = newMax > max ? newMax : max;
            }

            // average of periods.
            ave = total / periods.size();

        }

        // Only Data, Message and Voice store their maximum. This write is an upsert through
        // getContextByKey, not a read.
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
        
        return ave;
    }

    // region: PersistentContexts

    @Override
    public final boolean savePersistentContext(PersistentContext context)
    {
        boolean created = false;
        
        try
        {
            int rowsChanged = databaseHelper.getPersistentContextDao().create(context);
            created = (rowsChanged == 1);
            Logger.format2("<--> createPersistentContext(%s)", new Object[] { context.toString() });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format2("<--> createPersistentContext(error [%s])", new Object[] { e.getMessage() }));
        }
        
        return created;
    }    
    
    @Override
    public final PersistentContext getContextByKey(String key, String value)
    {
        // This is an upsert. An existing row keeps its id and gets the new value; otherwise a new
        // context is built. The context is returned even when the save fails, so the caller cannot
        // tell from the return value whether it was stored.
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
            
            Logger.format2("<--> updatePersistentContext(%s,%s => created [%s], updated [%s], rowsChanged [%d] => %s", new Object[] {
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
            Logger.error(TAG, Logger.format2("<--> updatePersistentContext(error [%s]", new Object[] { e.getMessage() }));     
        }
        
        return context;
    }

    @Override
    public final PersistentContext getContext(String key)
    {
        PersistentContext context = null;
        
        try
        {
            List<PersistentContext> contexts = databaseHelper.getPersistentContextDao().queryForEq("key", key);
            
            if (contexts != null && contexts.size() > 0)
            {
                // If several rows share a key, only the first one returned is used.
                context = contexts.get(0);
            }
            
            Logger.format2("<--> fetchPersistentContext(%s => [%s])", new Object[] { key, context == null ? "null" : context.getValue() });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format2("<--> fetchPersistentContext(error [%s]", new Object[] { se.getMessage() }));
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
        // Any stored text other than "true", in any letter case, reads as false.
        return c != null ? Boolean.parseBoolean(c.getValue()) : defaultValue;
    }    
    
    @Override
    public final int getIntValue(String key, int defaultValue) 
    {
        PersistentContext c = getContext(key);
        // A stored value that is not numeric throws NumberFormatException to the caller; the
        // default is used only when the key is absent.
        return c != null ? Integer.parseInt(c.getValue()) : defaultValue;
    }
    
    @Override
    public final long getLongValue(String key, long defaultValue) 
    {
        PersistentContext c = getContext(key);
        return c != null ? Long.parseLong(c.getValue()) : defaultValue;
    }
    
    @Override
    public final List<PersistentContext> getAllContexts()
    {
        List<PersistentContext> contexts = new ArrayList<PersistentContext>();
        
        try
        {
            // On a database error, an empty list is returned.
            contexts = databaseHelper.getPersistentContextDao().queryForAll();
            Logger.format2("<--> fetchAllPeristentContexts(=> [%d])", new Object[] { Integer.valueOf(contexts.size()) });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format2("<--> fetchAllPeristentContexts(error [%s])", new Object[] { e.getMessage() }));
        }

        return contexts;
    }
    
    @Override
    public final void clearContexts()
    {
        try
        {
            DeleteBuilder<PersistentContext, Integer> db = databaseHelper.getPersistentContextDao().deleteBuilder();
            
            // Only these reporter timing keys are removed; every other persistent context
            // survives.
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
            Logger.error(TAG, Logger.format2("<--> clearReporterStateFromPersistentContext(error [%s])", new Object[] { se.getMessage() }));
        }         
    }
    
    // region: ReporterCheckIns
    
    @Override
    public final boolean hasCheckIn(CheckInReasonEnum reason)
    {
        ReporterCheckIn checkIn = new ReporterCheckIn();
        checkIn.subscriber = engine.getSubscriber();
        checkIn.osVersion = AppUtil.getOsVersionString();
        checkIn.reason = reason;
        // Always attempts a new row; it does not check whether an equal check-in already exists.
        return insertCheckIn(checkIn);
    }
    
    @Override
    public final boolean removeCheckIn(CheckInReasonEnum reason)
    {
        ReporterCheckIn checkIn = new ReporterCheckIn();
        checkIn.subscriber = engine.getSubscriber();
        checkIn.osVersion = AppUtil.getOsVersionString();
        checkIn.reason = reason;
        // Inserts only when no row with this reason exists at all, whatever its subscriber, OS
        // version or status.
        return insertCheckInIfNotExist(checkIn);
    }
    
    @Override
    public final boolean hasPendingCheckIn(CheckInReasonEnum reason)
    {
        ReporterCheckIn checkIn = new ReporterCheckIn();
        checkIn.subscriber = engine.getSubscriber();
        checkIn.osVersion = AppUtil.getOsVersionString();
        checkIn.reason = reason;
        return createCheckInIfChanged(checkIn);
    }
    
    /**
     * Records an on/off style check-in only when it flips the last recorded state of its pair. Any
     * exception is logged, and the method then returns false.
     */
    private boolean createCheckInIfChanged(ReporterCheckIn newCheckIn)
    {
        try 
        {
            CheckInReasonEnum pairedReason, oppositeReason;
            QueryBuilder<ReporterCheckIn, Integer> builder = databaseHelper.getReporterCheckInDao().queryBuilder();
            builder.selectRaw("MAX(timestamp)");
            
            CheckInReasonEnum newCheckInReason = newCheckIn.reason;
            Where<ReporterCheckIn, Integer> where = builder.where();
            switch(newCheckInReason)
            {            
                case PhoneStatePermissionGranted:
                case PhoneStatePermissionNotGranted:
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

            // No row of the pair exists yet, so MAX yields null and the first state is always
            // recorded.
            if(columns.length == 0 || columns[0] == null)
            {
                //reason does not exist as there is no max timestamp, create it.
                return insertCheckIn(newCheckIn);
            }
            else
            {
                QueryBuilder<ReporterCheckIn, Integer> reasonBuilder = databaseHelper.getReporterCheckInDao().queryBuilder();
                // The newest paired row is found again by matching its exact timestamp. If two
                // rows share that timestamp, either one may be returned. The parse assumes the MAX
                // value comes back as epoch milliseconds.
                reasonBuilder.where().eq("timestamp", new Date(Long.parseLong(columns[0])));

                ReporterCheckIn reporterCheckIn = reasonBuilder.queryForFirst();

                CheckInReasonEnum reporterReason = reporterCheckIn.reason;
                // The check-in is inserted only when the newest paired reason differs. For
                // example, a latest LocationOn followed by a new LocationOff inserts a row, while
                // a repeated LocationOn returns false and stores nothing.
                boolean hasValueChanged = !reporterReason.equals(newCheckIn.reason);
                if(hasValueChanged)
                {
                    return insertCheckIn(newCheckIn);
                }
            }

        }
        catch (Exception e)
        {
            Logger.error(TAG, Logger.format2("<--> createLocationReporterCheckIn(error [%s])", new Object[] { e.getMessage() })); 
        }
        return false;
    }
    
    private boolean insertCheckIn(ReporterCheckIn checkIn)
    {
        boolean created = false;
        
        try
        {
            int rowsChanged = databaseHelper.getReporterCheckInDao().create(checkIn);            
            created = (rowsChanged == 1);
            Logger.format2("<--> createReporterCheckIn(%s)", new Object[] { checkIn.toString() });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format2("<--> createReporterCheckIn(error [%s])", new Object[] { se.getMessage() }));
        }
        
        return created;
    }
    
    private boolean insertCheckInIfNotExist(ReporterCheckIn checkIn)
    {
        boolean created = false;
        
        try
        {
            List<ReporterCheckIn> result = databaseHelper.getReporterCheckInDao().queryForEq("reason",checkIn.reason);
            if(result.size() == 0)
            {
                int rowsChanged = databaseHelper.getReporterCheckInDao().create(checkIn);
                created = (rowsChanged == 1);
                Logger.format2("<--> createReporterCheckInIfNotExist(%s)", new Object[] { checkIn.toString() });
            }
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format2("<--> createReporterCheckInIfNotExist(error [%s])", new Object[] { se.getMessage() }));
        }

        return created;
    }
    
    @Override
    public final boolean saveCheckIn(ReporterCheckIn checkIn)
    {
        boolean updated = false;
        
        try
        {
            int rowsChanged = databaseHelper.getReporterCheckInDao().update(checkIn);          
            updated = (rowsChanged == 1);
            Logger.format2("<--> updateReporterCheckIn(%s)", new Object[] { checkIn.toString() });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format2("<--> updateReporterCheckIn(error [%s])", new Object[] { se.getMessage() }));
        }
        
        return updated;
    }

    @Override
    public final List<ReporterCheckIn> getAllCheckIns()
    {
        List<ReporterCheckIn> checkIns = null;
        
        try
        {
            // This selects rows with status Pending. getPendingCheckIns selects Sending. On a
            // database error, an empty list is returned.
            checkIns = databaseHelper.getReporterCheckInDao().queryForEq("status", CheckInStatusEnum.Pending);
            
            Logger.format2("<--> fetchPendingCheckIns(%s => [%d])", new Object[] { CheckInStatusEnum.Pending.name(), Integer.valueOf(checkIns.size()) });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format2("<--> fetchPendingCheckIns(error [%s])", new Object[] { se.getMessage() }));        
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
            checkIns = databaseHelper.getReporterCheckInDao().queryForEq("status", CheckInStatusEnum.Sending);
            
            Logger.format2("<--> fetchPendingCheckIns(%s => [%d])", new Object[] { CheckInStatusEnum.Sending.name(), Integer.valueOf(checkIns.size()) });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format2("<--> fetchPendingCheckIns(error [%s])", new Object[] { se.getMessage() }));        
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

            Where<ReporterCheckIn, Integer> where = builder.where();
            where.or(
                where.eq("reason", CheckInReasonEnum.PhoenixAppStatsAttribution),
                where.eq("reason", CheckInReasonEnum.PrePhoenixAppStatsAttribution),
                where.eq("reason", CheckInReasonEnum.NetworkStatsAttribution));
            
            builder.orderBy("timestamp", false);
            
            ReporterCheckIn checkIn = builder.queryForFirst();
            
            reason = (checkIn != null ? checkIn.reason : null);
            
            Logger.format2("<--> fetchLastStatsCheckIn(%s)", new Object[] { reason == null ? "null" : reason.name() });
        }
        catch (SQLException se)
        {
            Logger.error(TAG, Logger.format2("<--> fetchLastStatsCheckIn(error [%s])", new Object[] { se.getMessage() }));       

        }
        
        return reason;
    }
    
    // endregion: ReporterCheckIns
    
    // region: UpgradeMappings
    
    public final boolean createUpgradeMappings2(final List<UpgradeMapping> mappings)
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
            
            // All inserts run inside one ORMLite batch call. The result is true only if every
            // create reported one row, so an empty list also yields true.
            int count = dao.callBatchTasks(callable);
            created = (mappings.size() == count);
            
            Logger.format2("<--> createUpgradeMappings(%s)", new Object[] { String.valueOf(created) });               
        }
        catch (Exception e)
        {
            Logger.error(TAG, Logger.format2("<--> createUpgradeMappings(error [%s])", new Object[] { e.getMessage() }));                        
        }
        
        return created;
    }
    
    public final Map<String, Integer> fetchUpgradeMappings2()
    {
        Map<String, Integer> mappings = new HashMap<String, Integer>();
        
        try
        {
            for (UpgradeMapping m : databaseHelper.getUpgradeMappingDao().queryForAll())
            {
                // A key that appears twice keeps the value of the row read last.
                mappings.put(m.key, m.value);
            }
                
            Logger.format2("<--> fetchUpgradeMappings([%d])", new Object[] { mappings.size() });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format2("<--> fetchUpgradeMappings(error [%s])", new Object [] { e.getMessage() }));
        }
        
        return mappings;
    }
    
    @Override
    public final boolean isEnabled()
    {
        // Deletes every upgrade mapping row. Returns true even when nothing was deleted, and false
        // only on a database error.
        boolean cleared = true;
        
        try
        {
            int rowsChanged = databaseHelper.getUpgradeMappingDao().deleteBuilder().delete();
            Logger.format2("<--> deleteUpgradeMappings([%d])", new Object[] { Integer.valueOf(rowsChanged ) });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format2("<--> deleteUpgradeMappings(error [%s])", new Object[] { e.getMessage() }));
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
            created = (rowsChanged == 1);
            Logger.format2("<--> createScreenSession(%s)", new Object[] { String.valueOf(created) });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format2("<--> createScreenSession(error [%s])", new Object[] { e.getMessage() }));
        }
        
        return created;
    }
    
    @Override
    public final boolean removeScreenSession(ScreenSession session)
    {
        boolean updated = false;
        
        try
        {
            // An update matches by id, so a session that was never saved changes no rows and
            // returns false.
            int rowsChanged = databaseHelper.getScreenSessionDao().update(session);
            updated = (rowsChanged == 1);
            Logger.format2("<--> updateScreenSession(%s)", new Object[] { String.valueOf(updated) });
        }
        catch (SQLException e)
        {
            Logger.error(TAG, Logger.format2("<--> updateScreenSession(error [%s])", new Object[] { e.getMessage() }));
        }
        
        return updated;
    }
    
    // endregion: ScreenSessions         
}
