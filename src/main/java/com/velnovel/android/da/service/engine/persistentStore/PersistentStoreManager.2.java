package com.velnovel.android.da.service.engine.persistentStore;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.PhoneNumber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEvent;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;
import com.velnovel.android.da.service.engine.persistentStore.keys.CacheKey;
import com.velnovel.android.da.service.engine.persistentStore.keys.UsageRangeKey;
import com.velnovel.android.da.service.engine.persistentStore.legacy.UpgradeMappingHolder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Store facade over the ORMLite DAOs of the database helper. Every method catches its own database
 * errors, logs them and returns a fallback instead: false, null, 0, an empty list or whatever was
 * collected so far.
 */
public class PersistentStoreManager implements StoreFacade, EngineAware, Action {
    private static volatile PersistentStoreManager instance;
    
    public PersistentStoreHelper databaseHelper;

    public Engine engine;
    
    public Boolean enabled;

    @Override
    public final boolean saveVersion(AppVersion version) {
        boolean result = false;
        try {
            result = this.databaseHelper.getAppVersionDao().create(version) == 1;
            Logger.format2("<--> createAppVersion(%s)", version.toString());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2("<--> createAppVersion(error [%s])",
                            e.getMessage()));
        }
        return result;
    }

    @Override
    public final List<AppVersion> getAllVersions() {
        List<AppVersion> result;
        try {
            result = this.databaseHelper.getAppVersionDao().queryForAll();
            Logger.format2("<--> fetchAllAppVersions(%d)",
                           result.size());
        } catch (Exception e) {
            result = new ArrayList<AppVersion>();
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2("<--> fetchAllAppVersions(error [%s])",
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
            // Returns one row per distinct combination of version_string, app_id, locale,
            // market_type and installer_package, keeping the smallest id of each group. Each id is
            // loaded with its own queryForId call, so N groups cost N+1 queries. On any error the
            // list comes back empty, because addAll only runs after all rows are mapped.
            result.addAll(dao
                    .queryRaw(
                            "SELECT MIN(id) FROM app_version GROUP BY version_string, app_id, locale, market_type, installer_package",
                            new RawRowMapper<AppVersion>() {

                                @Override
                                public AppVersion mapRow(String[] aColumns,
                                        String[] aResults)
                                        throws SQLException {
                                    // Column 0 is MIN(id), handed over as a string by queryRaw.
                                    return dao.queryForId(Integer
                                            .valueOf(aResults[0]));
                                }
                            }).getResults());

            Logger.format2("<--> fetchAllDistinctAppVersions([%d])",
                           result.size());
        } catch (Exception e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2(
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

            QueryBuilder<Usage, Integer> usageQueryBuilder = this.databaseHelper.getUsageDao().queryBuilder();
            QueryBuilder<AppInstallationEvent, Integer> appInstallationEventQueryBuilder = this.databaseHelper
                    .getAppInstallationEventDao().queryBuilder();

            usageQueryBuilder.selectColumns(Arrays.asList("app_version_id"));
            usageQueryBuilder.distinct();

            // The time filter applies only when both bounds are given, as the half-open range
            // aFrom <= timestamp < aTo. With either bound null, every usage row counts.
            if (aFrom != null && aTo != null) {
                Where<Usage, Integer> usageQueryBuilderWhere = usageQueryBuilder.where();

                usageQueryBuilderWhere.and(usageQueryBuilderWhere.ge("timestamp", aFrom),
                        usageQueryBuilderWhere.lt("timestamp", aTo));
            }

            // Installation events are never time-filtered, so any version with an installation
            // event is returned whatever range is passed.
            appInstallationEventQueryBuilder.selectColumns(Arrays.asList("app_version_id"));
            appInstallationEventQueryBuilder.distinct();

            final Where<AppVersion, Integer> appVersionQueryBuilderWhere = appVersionQueryBuilder.where();
            // A version is returned when its id appears in either subquery. Versions referenced by
            // neither are left out.
            appVersionQueryBuilderWhere.or(
                    appVersionQueryBuilderWhere.in("id", usageQueryBuilder), appVersionQueryBuilderWhere.in(
                            "id", appInstallationEventQueryBuilder));

            result = appVersionQueryBuilder.query();

            Logger.format2("<--> fetchAllAppVersions(%d)", result.size());
        } catch (Exception e) {
            result = new ArrayList<AppVersion>();
            Logger.error("PersistentStoreManager", Logger.format2("<--> fetchAllAppVersions(error [%s])", e.getMessage()));
        }

        return result;
    }

    @Override
    public final List<AppVersion> getInactiveVersions() {
        List<AppVersion> result = new ArrayList<AppVersion>();

        try {
            long maxInstallationTime = System.currentTimeMillis();
            // For each app, the version_string is taken from the app_version joined to its newest
            // installation event before now. The row returned is the smallest id with that string
            // for that app, and GROUP BY 1 groups on av.app_id. An app with no installation event
            // makes the subquery yield NULL, so the equality fails and the app is left out.
            final String sqlQueryFetchLatestVersionOfAllApps = StringFormatUtil.format("SELECT av.app_id, MIN(av.id) FROM app_version av WHERE av.version_string = (SELECT av2.version_string FROM app_version av2, app_installation_event e WHERE av2.app_id = av.app_id AND e.app_version_id = av2.id AND e.timestamp < %d ORDER BY timestamp DESC LIMIT 1) GROUP BY 1", maxInstallationTime);
                                                                                
            final Dao<AppVersion, Integer> dao = this.databaseHelper.getAppVersionDao();
            
            result.addAll(dao.queryRaw(sqlQueryFetchLatestVersionOfAllApps,
                                       new RawRowMapper<AppVersion>()
                                       {
                                           @Override
                                           public AppVersion mapRow(String[] aColumnNames, String[] aResultColumns) throws SQLException
                                           {
                                               // Column 0 is app_id and column 1 is MIN(av.id), so
                                               // index 1 is the version id.
                                               return dao.queryForId(Integer.valueOf(aResultColumns[1]));
                                           }
                                       }).getResults());
            
            Logger.format2("<--> fetchLatestVersionsForAllApps([%d])",
                           result.size());
        } catch (Exception e) {
            Logger.error("PersistentStoreManager",
                         Logger.format2("<--> fetchLatestVersionsForAllApps(error [%s])", e.getMessage()));
        }

        return result;
    }

    /**
     * Retrieves the first AppVersion found for the app with the given package name.
     *
     * @param aPackageName name of package to search for
     * @return the retrieved app version or null if it wasn't found
     */
    public final AppVersion fetchLatestAppVersionForPackageName2(String aPackageName) {
        AppVersion result = null;

        try {
            // The package name is bound as a query argument. There is no ORDER BY, so when several
            // versions match, the database's row order decides which one getFirstResult returns.
            // The result is null when nothing matches or on error.
            final String sqlString =
                    "SELECT av.id FROM app_version AS av JOIN app ON av.app_id = app.id WHERE app.package_name = ?";

            final Dao<AppVersion, Integer> dao = this.databaseHelper.getAppVersionDao();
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
                    Logger.format2(
                                   "<--> fetchLatestAppVersionForPackageName(error [%s])",
                            e.getMessage()));
        }

        return result;
    }

    @Override
    public final boolean saveLocation(Location location) {
        boolean result = false;
        try {
            result = this.databaseHelper.getLocationDao().create(location) == 1;
            Logger.format2("<--> createLocation(%s)", location.toString());
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format2("<--> createLocation(error [%s])", e.getMessage()));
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

            // Matches only rows whose integer latitude and longitude are both exactly equal. It
            // returns null when none match.
            wifiNetworkQueryBuilderWhere.and(wifiNetworkQueryBuilderWhere.eq(
                    "latitude", latitude),
                    wifiNetworkQueryBuilderWhere.eq("longitude",
                            longitude));

            r = wifiNetworkQueryBuilder.queryForFirst();
                    
            Logger.format2("<--> fetchLocationByCoordinates(%d,%d => [%s])", latitude, longitude,
                           r == null ? "null" : r.toString());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2("<--> fetchLocationByCoordinates(error [%s])",
                            e.getMessage()));
        }
        return r;
    }

    @Override
    public final List<Location> getAllLocations() {
        List<Location> result = new ArrayList<Location>();
        try {
            result = this.databaseHelper.getLocationDao().queryForAll();

            Logger.format2("<--> fetchAllLocations(=> [%d])", result.size());
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager",
                    Logger.format2("<--> fetchAllLocations(error [%s])", e.getMessage()));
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

            // Runs inside callBatchTasks so that all creates go through one batch call. Each
            // create fills in the generated id of value, and that id is copied to mapping.newId.
            // Every holder.value must be a Location. Any other type throws ClassCastException,
            // which is caught and logged.
            Callable<Integer> task = new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    int r = 0;
                    for (UpgradeMappingHolder holder : holders) {
                        Location value = (Location) holder.value;
                        r += dao.create(value);
                        holder.mapping.newId = value.getId();
                        // Mappings are appended as they are created. If a later create throws,
                        // those already appended are still returned.
                        result.add(holder.mapping);
                    }
                    return r;
                }
            };
            // r is the sum of create results, i.e. the number of rows inserted.
            int r = dao.callBatchTasks(task);

            Logger.format2("<--> importLegacyLocationData(%d)", r);
        } catch (Exception e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2("<--> importLegacyLocationData(error [%s])",
                            e.getMessage()));
        }

        return result;
    }
    
    @Override
    public final boolean addNetwork(WifiNetwork record) {
        boolean result = false;
        try {
            result = this.databaseHelper.getWifiNetworkDao().create(record) == 1;
            Logger.format2("<--> createWifiNetwork(%s)", record.toString());
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager",
                         Logger.format2("<--> createWifiNetwork(error [%s], cause [%s])",
                                        e.getMessage(), describeCause(e)));
        }
        return result;
    }

    @Override
    public final boolean removeNetwork(WifiNetwork record) {
        boolean result = false;
        try {
            // This persists the record's current fields with update and deletes nothing. It
            // returns true only when exactly one row changed.
            result = this.databaseHelper.getWifiNetworkDao().update(record) == 1;
            Logger.format2("<--> updateWifiNetwork(%s)", record.toString());
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager",
                         Logger.format2("<--> updateWifiNetwork(error [%s], cause [%s])",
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
            // Sorting is descending on is_public, so when several networks share an ssid, rows
            // with is_public set come first.
            queryBuilder.orderBy("is_public",
                                 false);

            r = queryBuilder.queryForFirst();
            Logger.format2("<--> fetchWifiNetworkBySsid(%s => [%s])", name,
                           r == null ? "null" : r.toString());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2("<--> fetchWifiNetworkBySsid(error [%s])",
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
            // In this branch bssid is concatenated into raw SQL and must be non-null. A null bssid
            // throws NullPointerException, which the SQLException handler does not catch.
            if (TextUtils.isEmpty(ssid)) {
                // Networks with this bssid and a non-empty ssid come first (newest first),
                // followed by those with an empty ssid.
                final String selectCol = "id";
                // Single quotes in bssid are doubled so the value stays inside one SQL string
                // literal.
                String sqlQueryHaveNullSsid = "SELECT " + selectCol + " FROM " +
                                                   "(SELECT " + selectCol + " FROM wifi_network WHERE bssid = '" + bssid.replace("'", "''") + "' AND ssid <> '' ORDER BY id DESC) UNION ALL " + "SELECT " + selectCol + " FROM " +
                                                   "(SELECT " + selectCol + " FROM wifi_network WHERE bssid = '" + bssid.replace("'", "''") + "' AND ssid = '')";

                r = dao.queryRaw(sqlQueryHaveNullSsid, new RawRowMapper<WifiNetwork>() {
                    @Override
                    public WifiNetwork mapRow(String[] aColumnNames, String[] aResultColumns) throws SQLException {
                        int id = Integer.parseInt(aResultColumns[0]);
                        return dao.queryForId(id);
                    }
                }).getFirstResult();
            } else {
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
            Logger.format2("<--> fetchWifiNetworkByBssidAndSsid(%s,%s => [%s])",
                           bssid, ssid, r == null ? "null" : r.toString());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2(
                            "<--> fetchWifiNetworkByBssidAndSsid(error [%s])",
                            e.getMessage()));
        }

        return r;
    }

    @Override
    public final List<WifiNetwork> getAllNetworks2() {
        List<WifiNetwork> result = new ArrayList<WifiNetwork>();
        try {
            result = this.databaseHelper.getWifiNetworkDao().queryForAll();

            Logger.format2("<--> fetchAllWifiNetworks(=> [%d])", result.size());
        } catch (SQLException e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2("<--> fetchAllWifiNetworks(error [%s])",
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

            if (aFrom != null && aTo != null) {
                Where<Usage, Integer> usageQueryBuilderWhere = usageQueryBuilder.where();

                usageQueryBuilderWhere.and(usageQueryBuilderWhere.ge("timestamp", aFrom),
                        usageQueryBuilderWhere.lt("timestamp", aTo));
            }
            // Returns networks referenced by at least one usage row, with the same half-open time
            // range as getVersionsBetween. Usage rows with a null wifi_network_id match no
            // network.
            wifiNetworksQueryBuilder.where().in("id", usageQueryBuilder);

            result = wifiNetworksQueryBuilder.query();
            Logger.format2("<--> fetchWifiNetworksForReporting(%d)", result.size());
        } catch (Exception e) {
            result = new ArrayList<WifiNetwork>();
            Logger.error("PersistentStoreManager", Logger.format2("<--> fetchWifiNetworksForReporting(error [%s])", e.getMessage()));
        }

        return result;
    }

    @Override
    public final List<UpgradeMapping> getUpgradeMappings2(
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
                        WifiNetwork value = (WifiNetwork) holder.value;
                        r += dao.create(value);
                        holder.mapping.newId = value.getId();
                        result.add(holder.mapping);
                    }
                    return r;
                }
            };
            int r = dao.callBatchTasks(task);

            Logger.format2("<--> importLegacyWifiData(%d)", r);
        } catch (Exception e) {
            Logger.error(
                    "PersistentStoreManager",
                    Logger.format2("<--> importLegacyWifiData(error [%s])",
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

                    phoneNumberQueryBuilderWhere.eq("number", usage.getPhoneNumber().getNumber());

                    PhoneNumber phoneNumber = phoneNumberQueryBuilder.queryForFirst();

                    if (phoneNumber == null) {
                        this.databaseHelper.getPhoneNumberDao().create(usage.getPhoneNumber());
                    } else {
                        // Just set the usage to reference the existing phone number
                        usage.setPhoneNumber(phoneNumber);
                    }
                }

                result = this.databaseHelper.getUsageDao().create(usage) == 1;

                Logger.format2("<--> createUsage(%s)", usage.toString());

                // Called whenever create did not throw, even if the returned count was not 1.
                this.databaseHelper.onUsageStored(usage);
            } catch (SQLException sqle) {
                Logger.error("PersistentStoreManager",
                             Logger.format2("<--> createUsage(error [%s], cause [%s])",
                                            sqle.getMessage(), describeCause(sqle)));
            }
        }
            
        return result;
    }

    @Override
    public final boolean updateUsage2(Usage usage) {
        boolean status = false;

        // We don't store usage until the terms of use are accepted
        if (isTermsOfUseAccepted()) {
            try {
                status = this.databaseHelper.getUsageDao().update(usage) == 1;

                Logger.format2("<--> updateUsage(%s)", usage.toString());

                this.databaseHelper.onUsageStored(usage);
            } catch (SQLException sqle) {
                Logger.error("PersistentStoreManager", Logger.format2("<--> updateUsage(error [%s], cause [%s])",
                                                 sqle.getMessage(), describeCause(sqle)));
            }
        }

        return status;
    }

    /**
     * @return TRUE if the user has accepted the terms of use
     */
    public final boolean isTermsOfUseAccepted() {
        // Computed on the first call and then cached in enabled. Later calls return the cached
        // value for as long as the field stays non-null.
        if (enabled == null) {
            String value = getStringValue("terms_of_use_accepted", "");

            // An empty value or "0" means not accepted. Any other value counts as accepted.
            enabled = (StringUtils.isNotEmpty(value) && !"0".equals(value));

            // Fall back to the legacy EULA acceptance flag in the shared preferences
            if (!enabled && engine.getContext().getApplicationContext()
                    .getSharedPreferences("firststart", 0).getInt("eula.accepted", -1) == 2) {
                // With the legacy flag set, both keys are passed to getContextByKey and a check-in
                // with reason TosAccepted is requested. After that, true is cached so these steps
                // run at most once while enabled stays set.
                getContextByKey("terms_of_use_accepted", "7.5.2-MDM-1705011022");
                getContextByKey("reporter_enabled", "1");

                engine.getCheckInManager().requestCheckIn(CheckInReasonEnum.TosAccepted,
                                     false);

                enabled = true;
            }
        }
        return enabled;
    }
    
    @Override
    public final Date getLatestUsageDate(List<PlanConfig> aPlanConfigIds, UsageCategoryEnum aUsageCategory, boolean aHasLocationFilter) {
        // Returns the earliest (MIN) timestamp of the matching usage. With no matching rows or on
        // SQLException the result is new Date(0).
        long epochDate = 0;

        try {
            Dao<Usage, Integer> usageDao = this.databaseHelper.getUsageDao();

            QueryBuilder<Usage, Integer> queryBuilder = usageDao.queryBuilder();
            Where<Usage, Integer> where = queryBuilder.where();

            // The location filter keeps only rows whose location_id is non-null and greater than
            // 0.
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

            // selectRaw replaces the selected columns, so the query returns the single aggregate
            // value.
            queryBuilder.selectRaw("MIN(timestamp)");
            
            String[] resultArray = usageDao.queryRaw(queryBuilder.prepareStatementString()).getFirstResult();
            
            if (resultArray != null && resultArray[0] != null) {
                // The timestamp column must hold epoch milliseconds as a number. Any other text
                // makes parseLong throw NumberFormatException, which is not caught here.
                epochDate = Long.parseLong(resultArray[0]);
            } else {
                epochDate = 0;
            }

            Logger.format2("<--> fetchEarliestUsageDate(%s => [%d])", String.valueOf(aHasLocationFilter), epochDate);
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format2("<--> fetchEarliestUsageDate(error [%s])", e.getMessage()));
        }

        return new Date(epochDate);
    }

    /**
     * Returns the latest (MAX) timestamp of the category strictly before aStartDate, in epoch
     * milliseconds. It returns 0 when there is none or on error.
     */
    @Override
    public final long sumUsageByCategory(UsageCategoryEnum aUsageCategory, long aStartDate) {
        long result = 0;

        try {
            Where<Usage, Integer> where;
            Dao<Usage, Integer> usageDao = this.databaseHelper.getUsageDao();

            QueryBuilder<Usage, Integer> queryBuilder = usageDao.queryBuilder();
            where = queryBuilder.where();

            where.eq("usage_category", aUsageCategory);

            where.and().lt("timestamp", new Date(aStartDate));

            queryBuilder.selectRaw("MAX(timestamp)");

            String[] resultArray = usageDao.queryRaw(queryBuilder.prepareStatementString()).getFirstResult();

            if (resultArray == null || resultArray[0] == null) {
                result = 0;
            } else {
                result = Long.parseLong(resultArray[0]);
            }

            Logger.format2("<--> fetchLastUsageDatePriorToTime(%s => [%d])", String.valueOf(aStartDate), result);
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format2("<--> fetchLastUsageDatePriorToTime(error [%s])", e.getMessage()));
        }

        return result;
    }
    
    /**
     * Sums ingress and egress usage of a category in the given time range.
     * Data totals are read from and written to the cache of the database helper.
     */
    @Override
    public final long sumUsage(long startTime, long stopTime, List<PlanConfig> planConfigIds, UsageFilterEnum filtering, UsageCategoryEnum usageCategory) {
        // Only Data totals go through the helper's cache. Every other category is queried each
        // time.
        long total = 0;
        
        Long cacheValue = null;
        try {
            if (usageCategory == UsageCategoryEnum.Data) {
                cacheValue = this.databaseHelper.getTotalUsage(startTime,
                                                               stopTime, planConfigIds, filtering);
            }

            if (cacheValue != null) {
                total = cacheValue.longValue();
            } else {
                Dao<Usage, Integer> usageDao = this.databaseHelper.getUsageDao();
                StringBuilder sb = new StringBuilder();

                // Build SQL query string to compute totals
                sb.append("SELECT ");
                // Voice durations in seconds are rounded up to whole minutes per row before
                // summing. For example, 61 s gives 1.017 + 0.99 = 2.007, cast to 2. Exactly 60 s
                // gives 1.99, cast to 1, and 0 s gives 0. For whole seconds the remainder is at
                // least 1/60 of a minute, which is more than 0.01, so this is an exact ceiling.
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
                // Categories are stored as enum ordinals, so reordering UsageCategoryEnum changes
                // what these numbers match. Message adds up Mms and Sms rows, and the filtering
                // clause is not applied to it.
                if (usageCategory == UsageCategoryEnum.Message) {
                    // Messages (both MMS and SMS)
                    sb.append("WHERE (u.usage_category = " + UsageCategoryEnum.Mms.ordinal() + " OR u.usage_category = "
                            + UsageCategoryEnum.Sms.ordinal() + ")");
                } else {
                    // Build query portion of category
                    sb.append("WHERE u.usage_category = " + usageCategory.ordinal() + buildUsageFilterClause(filtering));
                }
                // The time range is half-open: startTime <= timestamp < stopTime.
                sb.append(" AND u.timestamp >= " + startTime);
                sb.append(" AND u.timestamp < " + stopTime);
                sb.append(" AND " + buildPlanConfigClause("u.plan_config_id", planConfigIds, false));

                String[] resultArray = usageDao.queryRaw(sb.toString()).getFirstResult();

                // With no matching rows both SUMs are NULL and total stays 0. Ingress and egress
                // are added into one total.
                if (resultArray != null && resultArray[0] != null && resultArray[1] != null) {
                    // Sum totals
                    total = total + Long.parseLong(resultArray[0]);
                    total = total + Long.parseLong(resultArray[1]);
                }

                if (usageCategory == UsageCategoryEnum.Data) {
                    // store in cache
                    PersistentStoreHelper helper = this.databaseHelper;
                    // The cache is written under the totalUsageCache lock and only while
                    // cacheEnabled is set. The key is built from the same four arguments used for
                    // the lookup above, and totals of 0 are cached too.
                    synchronized (helper.totalUsageCache) {
                        if (helper.cacheEnabled) {
                            synchronized (helper.totalUsageCache) {
                                CacheKey cacheKey = new UsageRangeKey(startTime, stopTime, planConfigIds, filtering);
                                helper.totalUsageCache.put(cacheKey, total);
                                Logger.format2("cacheTotalUsage(%s => %d", cacheKey.description, total);
                            }
                        }
                    }
                }
            }
            Logger.format2("<--> fetchTotalUsage(%d,%d,%s => [%d], Cache [%s])", startTime, stopTime, formatPlanIds(planConfigIds), total, String.valueOf(cacheValue != null));
        } catch (SQLException e) {
            Logger.error("PersistentStoreManager", Logger.format2("<--> fetchTotalUsage(error [%s])", e.getMessage()));
        }
        return total;
    }

}
