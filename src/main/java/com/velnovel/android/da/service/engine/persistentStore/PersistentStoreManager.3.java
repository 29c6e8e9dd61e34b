package com.velnovel.android.da.service.engine.persistentStore;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RatEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.common.sdk.entities.planRecommender.RecommenderUsage;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.persistentStore.entities.LegacyUsageItem;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * PersistentStoreManager.
 * Facade for interaction with the underlying persistent database.
 * This class is responsible for handling all interactions with Entities (objects)
 * that are stored in the persistent database.
 */
public class PersistentStoreManager implements StoreFacade, EngineAware, Action
{
    /* Members */
	/** The singleton instance of this class. **/
    private static volatile PersistentStoreManager instance;
    
    public Engine engine;
    public Boolean enabled;
    
    /** The instance of the ORMLite helper class **/
    public PersistentStoreHelper databaseHelper;
    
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
            rawQuery.append(usageCategory.ordinal());
           
            // FaceTime is an exception to this query since this category type can run for multiple days
            if ( usageCategory == UsageCategoryEnum.FaceTime )
            {
                // For FaceTime rows, ingress_usage holds a session duration in ms, not a byte
                // count. A row is selected by its end time (timestamp + duration), so a session
                // that started before fromDateTime still counts if it ended inside the range. Rows
                // with zero duration are excluded.
                rawQuery.append(" AND ingress_usage > 0");
                rawQuery.append(" AND timestamp + ingress_usage >= ");
                rawQuery.append(fromDateTime);
                rawQuery.append(" AND timestamp + ingress_usage < ");
                rawQuery.append(toDateTime);
            }
            else
            {
                // For every other category, the row's own timestamp must lie in [fromDateTime,
                // toDateTime), with the start included and the end excluded.
                rawQuery.append(" AND timestamp >= ");
                rawQuery.append(fromDateTime);
                rawQuery.append(" AND timestamp < ");
                rawQuery.append(toDateTime);
            }
            
            // The plan filter is ANDed onto the category and time conditions, so its fragment must
            // be a complete boolean expression.
            rawQuery.append(" AND ");
            rawQuery.append(
            	buildPlanConfigFilter(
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
                	// The query returns ids only, and each row is then loaded in full with a
                	// separate queryForId. An n-row result therefore costs n + 1 queries.
                	public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                    {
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
        	// addAll runs only after getResults completes, so a query failure leaves the list
        	// empty rather than partly filled.
        	Logger.error(PersistentStoreManager.class.getSimpleName()
    			, Logger.format("<--> fetchRawUsage(error [%s])", e.getMessage() ));
        }
        catch(final Exception e)
        {
        	// Any other failure, such as a null usageCategory throwing at ordinal(), is logged.
        	// The caller gets an empty list instead of an exception.
        	Logger.error(PersistentStoreManager.class.getSimpleName()
    			, Logger.format("<--> fetchRawUsage(error [%s])", e.getMessage() ));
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
            // The SELECT turns each timestamp t into t - ((t + offset) % bucketDivisor), so every
            // bucket starts where (start + offset) is a multiple of the divisor, which is a
            // local-time boundary. Example: Daily at UTC+2 (offset 7,200,000) with t = 867,600,000
            // gives (t + offset) % 86,400,000 = 10,800,000 and a bucket start of 856,800,000,
            // which is local midnight. The offset is sampled once, at fromDateTime, so buckets
            // after a daylight-saving change inside the range keep the earlier offset. Because the
            // epoch began on a Thursday, Weekly buckets start on a local Thursday.
            switch (intervalType)
            {
                case Hourly:
                    // The (long) cast comes before the multiply, so the product cannot overflow
                    // int. Without it, Daily would overflow from intervalValue 25 (25 × 86,400,000
                    // = 2,160,000,000, which exceeds 2,147,483,647), and Weekly would overflow
                    // from 4. For example, Hourly with intervalValue 4 gives a bucketDivisor of
                    // 14,400,000 ms.
                    bucketDivisor = (long)intervalValue * 3600000;
                    break;
                
                case Daily:
                    bucketDivisor = (long)intervalValue * 86400000;
                    break;
                
                case Weekly:
                    bucketDivisor = (long)intervalValue * 86400000 * 7;
                    break;
                
                default:
                    // intervalValue is expected to be at least 1. A zero divisor makes the SQL
                    // modulo yield NULL, and parsing that NULL in mapRow throws an exception that
                    // the SQLException handler here does not catch.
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
                        .append(buildPlanConfigFilter("u.plan_config_id", planConfigs, false))
                    .append(buildUsageFilter(usageFilter))
            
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
                     public Usage mapRow(String[] columnNames, String[] resultColumns) throws SQLException
                    {
                        Usage usage = new Usage();

                        // The usageTimestamp being the clamped interval bucket
                        usage.setUsageTimestamp(new Date(Long.valueOf(resultColumns[0])));
                        usage.setUsageCategory(UsageCategoryEnum.Data);
                        // Each bucket sums usage across all the given plans but is tagged with
                        // only the first plan. An empty plan list leaves the plan null.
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
		
		// Only Data and FaceTime are supported, and every other category yields an empty list.
		// groupByAppId and usageFilter affect only Data.
		switch (usageCategory)
		{
			case Data:
				usageElements = this.fetchAppDataUsage2(
					fromDateTime,
					toDateTime,
					planConfigs,
					groupByAppId,
					usageFilter
				);
				break;
			case FaceTime:
				// FaceTime ignores groupByAppId and usageFilter.
				usageElements = this.fetchAppFaceTimeUsage2(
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
            // Only Data rows with both an app version and a real location are summed. -1 is
            // excluded as a location id.
            rawQuery.append(" AND u.app_version_id IS NOT NULL");
            rawQuery.append(" AND u.location_id IS NOT NULL");
            rawQuery.append(" AND u.location_id != -1");
            rawQuery.append(" AND u.timestamp >= ");
            rawQuery.append(fromDateTime);
            rawQuery.append(" AND u.timestamp < ");
            rawQuery.append(toDateTime);
            rawQuery.append(" AND ");
            rawQuery.append(
            	buildPlanConfigFilter(
            		"u.plan_config_id",
            		planConfigs,
            		false));
            rawQuery.append(buildUsageFilter(usageFilter));
            
            // With groupByAppVersion true, rows are grouped by location only. The app_version_id
            // column then comes from an arbitrary row of the group, and it is ignored.
            rawQuery.append(" GROUP BY u.location_id");
            if (!groupByAppVersion)
            {
                rawQuery.append(", u.app_version_id");
            }
            
            final String query =
                rawQuery.toString();
            
            // The app version cache is null when groupByAppVersion is true. It is only read inside
            // the !groupByAppVersion branch of mapRow.
            final Map<Integer, AppVersion> appVersionsCache =
                    (groupByAppVersion)
                            ? null
                            : new HashMap<Integer, AppVersion>(); 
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
                        // Sums cover all the given plans but are tagged with the first one, or
                        // null when the list is empty.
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
            // NULL wifi ids and RATs are coalesced to 0 so they form one group and parse as
            // integers. The location is taken from the lowest-id row at the same timestamp that
            // has one, in any plan or category, because Data rows may lack it. The public flag
            // counts only for plans in Wifi mode. MAX picks one time zone offset per group. Rows
            // with zero ingress and egress are skipped.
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
            
            // These caches exist per call and prevent repeated DAO lookups for ids that recur
            // across rows.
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
                        // Column order follows the SELECT: 0 timestamp, 1 plan, 2 mobile network,
                        // 3 wifi_id, 4 rat, 5 pub, 6 app version, 7 location subquery, 8 ingress
                        // sum, 9 egress sum, 10 time zone offset.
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
                        
                        // The rat column holds an enum ordinal. A NULL in that column was
                        // coalesced to 0 in SQL, so it maps to the first RatEnum constant.
                        newUsage.setRadioAccessTechnology(RatEnum.values()[Integer.valueOf(resultColumns[4])]);
                        // This WifiNetwork is a detached stub that carries only an id and the
                        // public flag, not a row loaded from the DAO. When the usage had no Wi-Fi
                        // network, its id is 0, from the COALESCE.
                        final WifiNetwork wifiNetwork = new WifiNetwork();
                        wifiNetwork.setIsPublic(Integer.valueOf(resultColumns[5]) > 0);
                        wifiNetwork.setId(Integer.valueOf(resultColumns[3]));
                        newUsage.setWifiNetwork(wifiNetwork);
                        
                        final String appVersionIdString = resultColumns[6];
                        // A NULL app_version_id arrives as null, and TextUtils.isEmpty treats that
                        // as empty, so no lookup is made.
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
                            // A NULL mobile_network_id becomes a shared placeholder with id -1 and
                            // mcc/mnc "-1". It is cached under -1, so every such row receives the
                            // same instance.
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
                        // A location id of -1 is never looked up, so rows without a location get a
                        // null Location.
                        Location location = locationsCache.get(locationId);
                        // don't look up or cache the null case (-1)
                        if (location == null && locationId != -1)
                        {
                            location = databaseHelper.getLocationDao()
                            		.queryForId(locationId);
                            locationsCache.put(locationId, location);
                        }
                        newUsage.setLocation(location);
                        
                        newUsage.setIngressUsage(Long.valueOf(resultColumns[8]));
                        newUsage.setEgressUsage(Long.valueOf(resultColumns[9]));
                        // MAX picks one offset when the grouped rows carry different offsets.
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
        // The count stays 0 when there is no result or the query fails.
        int numberOfTimes = 0;
        try
        {
            // This counts FaceTime rows (sessions) for the app uid whose span, timestamp up to
            // timestamp + duration, overlaps the range. The filter on a.uid drops rows with no
            // app, even though the joins are LEFT JOINs.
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
            // COUNT(*) always returns one row, but the result is still checked before parsing.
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
            // Both bounds are clamped down to UTC day boundaries, not local ones. Example:
            // 1,000,000,000 % 86,400,000 = 49,600,000, which gives 950,400,000. Because toDateTime
            // is also clamped down, the partial last day is excluded.
            final long clampedFromDateTime = fromDateTime - (fromDateTime % 86400000L);
            final long clampedToDateTime = toDateTime - (toDateTime % 86400000L);
            
            // SQL % binds tighter than -, so clamped_timestamp is u.timestamp minus its remainder
            // within the UTC day. The %% in the format string yields a literal %. Rows are grouped
            // by the subscriber's non-roaming Mobile plan rather than by their own plan, so
            // roaming and domestic usage of one app on one day fold into a single row. Only rows
            // with the flag bit 4 set take part.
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
                        // Column order is 0 domestic plan, 1 the highest app_version id among the
                        // grouped rows, 2 uid, 3 UTC day start, 4 time zone offset taken from one
                        // row of the group.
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
                        
                        // Column 0 is domestic_plan_id, which must be non-null. A subscriber
                        // without a non-roaming Mobile plan makes Integer.valueOf throw an
                        // exception that the SQLException handler does not catch.
                        final int planConfigId = Integer.valueOf(resultColumns[0]);
                        PlanConfig planConfig = planConfigsCache.get(planConfigId);
                        if (planConfig == null)
                        {
                            planConfig = databaseHelper.getPlanConfigDao()
                            		.queryForId(planConfigId);
                            planConfigsCache.put(planConfigId, planConfig);
                        }
                        newUsage.setPlanConfig(planConfig);
                        // The time zone offset is taken from one row of each day's group.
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
    		// The whole import runs in one transaction. If the callable throws, ORMLite rolls back
    		// every item it inserted and the method reports false.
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
        	// Any SQLException, including one raised through the transaction, is reported as
        	// failure.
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
                // time_zone_offset is added to seconds (timestamp / 1000), so it must be stored in
                // seconds. %w yields "0" for Sunday through "6" for Saturday, and %H yields "00"
                // to "23".
                queryBuilder.append(", strftime('%w', (u.timestamp / 1000) + u.time_zone_offset, 'unixepoch') AS ")
                    .append("weekday");
                queryBuilder.append(", strftime('%H', (u.timestamp / 1000) + u.time_zone_offset, 'unixepoch') AS ")
                    .append("hour");
                // apps outside the given list are grouped together as 'misc'
                if (nonRatedApps != null && nonRatedApps.size() > 0)
                {
                    // escape quotes so package names can't break out of the SQL string literals
                    final List<String> quotedApps = new ArrayList<String>();
                    for (final String app : nonRatedApps)
                    {
                        // String.valueOf turns a null entry into the literal text "null", which is
                        // then matched as a package name.
                        quotedApps.add(String.valueOf(app).replace("'", "''"));
                    }
                    queryBuilder.append(", (CASE WHEN a.package_name IN ('")
                        .append(TextUtils.join("', '", quotedApps))
                        .append("') THEN a.package_name ELSE 'misc' END) AS ")
                            .append("zero_rated_app");
                }
                else
                {
                    // With a null or empty app list, every row is labelled 'misc', so usage is
                    // grouped only by mcc, weekday and hour.
                    queryBuilder
                        .append(String.format(", '%s' AS %s", "misc", "zero_rated_app"));
                }
                queryBuilder.append(String.format(", mcc AS %s ", "mcc"));
            // The inner joins drop usage that has no mobile network, app version, app or plan.
            // Only plans in Mobile or Roaming mode count.
            queryBuilder.append("FROM usage u ");
            queryBuilder.append(" JOIN mobile_network AS mn ON mn.id = u.mobile_network_id ");
            queryBuilder.append(" JOIN app_version AS av ON av.id = u.app_version_id ");
            queryBuilder.append(" JOIN app AS a ON a.id = av.app_id ");
            queryBuilder.append(" JOIN plan_config AS pc ON pc.id = u.plan_config_id ");
            queryBuilder.append("WHERE u.usage_category = ").append(UsageCategoryEnum.Data.ordinal())
                        .append(" AND pc.plan_mode_type IN ('").append(PlanModeTypeEnum.Mobile.name()).append("',")
                                                          .append("'").append(PlanModeTypeEnum.Roaming.name()).append("')")
                        .append(" AND u.timestamp >= ").append(fromDateTime)
                        .append(" AND u.timestamp < ").append(toDateTime)
                        .append(" GROUP BY mcc, zero_rated_app, weekday, hour"); // group-by is needed so to avoid having multiple rows for the same values
            // Results are ordered by the same keys they are grouped by.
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
                	final long ingress =
                		cursor.getLong(0);
                	final String mcc =
                		cursor.getString(5);
                	final String zeroRatedApp =
                		cursor.getString(4);
                	final int weekday =
                		cursor.getInt(2);
                	// hour arrives as zero-padded text such as "07", so it is parsed explicitly.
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
            // Entries are appended row by row, so a failure during iteration returns the rows read
            // up to that point, not an empty list.
            Logger.error(
                PersistentStoreManager.class.getSimpleName(),
                Logger.format(
                    "<--> getDataUsageCursorForPlanRecommendation(error [%s])",
                    e.getMessage()));
        }
        finally
        {
            // The cursor is closed on every path, including after a failure partway through
            // reading.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return appUsage;
	}
}
