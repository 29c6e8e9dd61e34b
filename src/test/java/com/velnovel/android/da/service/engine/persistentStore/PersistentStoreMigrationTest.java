package com.velnovel.android.da.service.engine.persistentStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.client.common.activity.WelcomeActivity;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.service.engine.ServiceEngine;
import com.velnovel.android.da.service.engine.states.ImportStage;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine opens an older database and upgrades it, or imports a legacy one. */
@RunWith(RobolectricTestRunner.class)
public class PersistentStoreMigrationTest {

    private DeviceHost host;

    @After
    public void shutdown() {
        if (host != null) {
            host.shutdown();
        }
    }

    @Test
    public void databaseAtVersion740IsUpgradedKeepingItsRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PersistentStoreHelper old = new PersistentStoreHelper(app, "mdm.db");
        MobileSubscriber subscriber = new MobileSubscriber();
        subscriber.setHashedIMSI("hashed-imsi");
        old.getMobileSubscriberDao().create(subscriber);
        PlanConfig plan = new PlanConfig();
        plan.setSubscriber(subscriber);
        plan.setPlanModeType(PlanModeTypeEnum.Mobile);
        plan.setUsageCategory(UsageCategoryEnum.Data);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setUsageLimit(123456789L);
        old.getPlanConfigDao().create(plan);
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(1780000000000L));
        usage.setIngressUsage(4321);
        old.getUsageDao().create(usage);
        // What the 7.4 schema lacked:
        SQLiteDatabase db = old.getWritableDatabase();
        db.execSQL("DROP TABLE checkin_milestone_item");
        db.setVersion(740);
        old.close();

        host = DeviceHost.boot();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        assertEquals(750, store.getPersistentStore().getReadableDatabase().getVersion());
        assertEquals(123456789L, store.getPersistentStore().getPlanConfigDao().queryForId(plan.getId()).getUsageLimit());
        assertEquals(4321, store.sumUsage(0, Long.MAX_VALUE, Collections.singletonList(plan), UsageFilterEnum.All, UsageCategoryEnum.Data));
        CheckInMilestoneItem item = new CheckInMilestoneItem(3, 5, 10, 20, "bonus", 0);
        assertEquals(1, store.getPersistentStore().getCheckInMilestoneItemDao().create(item));
        assertEquals("bonus", store.getPersistentStore().getCheckInMilestoneItemDao().queryForAll().get(0).getType());
    }

    @Test
    public void stepFrom80MergesSharedPlanGroupsWhenADeviceIdIsShort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PersistentStoreHelper store = new PersistentStoreHelper(app, "mdm.db");
        SQLiteDatabase db = store.getWritableDatabase();
        ContentValues subscriber = new ContentValues();
        subscriber.put("hashed_imsi", "hashed-imsi");
        long subscriberId = db.insert("mobile_subscriber", null, subscriber);
        long[] planConfigs = new long[2];
        long firstGroup = 0;
        for (int i = 0; i < 2; i++) {
            ContentValues group = new ContentValues();
            group.put("mobile_subscriber_id", subscriberId);
            group.put("server_group_id", "0123456789abcdef0123456789abcde" + i);
            group.put("quota_type", "Relative");
            long groupId = db.insert("shared_plan_group", null, group);
            firstGroup = i == 0 ? groupId : firstGroup;
            ContentValues planConfig = new ContentValues();
            planConfig.put("shared_plan_group_id", groupId);
            planConfigs[i] = db.insert("shared_plan_plan_config", null, planConfig);
            ContentValues user = new ContentValues();
            user.put("shared_plan_group_id", groupId);
            ContentValues device = new ContentValues();
            device.put("shared_plan_user_id", db.insert("shared_plan_user", null, user));
            device.put("display_name", "Phone " + i);
            device.put("server_device_id", "dev-" + i);
            device.put("is_registered", 1);
            device.put("is_admin", 0);
            device.put("quota", 0);
            db.insert("shared_plan_device", null, device);
        }

        UpgradeHelper.performIncrementalUpdates2(app, db, 80, 81);
        for (long planConfig : planConfigs) {
            assertEquals(firstGroup, store.getSharedPlanPlanConfigDao().queryForId((int) planConfig).getSharedPlanGroup().getId());
        }
        store.close();
    }

    @Test
    public void legacyDatabaseIsImportedWithPlanWifiAndUsage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File legacy = new File(app.getApplicationInfo().dataDir, "databases/mbm.db");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        db.execSQL("CREATE TABLE operators (_id INTEGER, plan_id INTEGER, mcc TEXT, mnc TEXT)");
        db.execSQL("INSERT INTO operators VALUES (7, 2, '310', '260')");
        db.execSQL("CREATE TABLE plans (plan_id INTEGER, obsolete TEXT, sim_mcc TEXT, sim_mnc TEXT, subscriber_id TEXT,"
                + " phone_number TEXT, net_type TEXT, roam_allowed TEXT, data_limit INTEGER, offset INTEGER,"
                + " data_limit_used_date TEXT, system_added TEXT, interval_type INTEGER, interval_hours INTEGER, start_date TEXT)");
        db.execSQL("INSERT INTO plans VALUES (2, 'false', '310', '260', 'hashed-imsi', NULL, 'mobile', 'false',"
                + " 2147483648, 0, NULL, 'false', 0, -1, '2026-01-05 00:00:00')");
        db.execSQL("CREATE TABLE wifi (id INTEGER, bssid TEXT, ssid TEXT, public TEXT)");
        db.execSQL("INSERT INTO wifi VALUES (12, 'aa:bb:cc:dd:ee:ff', 'CafeNet', 'true')");
        db.execSQL("CREATE TABLE app_stats (operator_id INTEGER, net_type_id INTEGER, package_id INTEGER, wifi_id INTEGER,"
                + " start_time TEXT, gmt_offset INTEGER, bytes_dl INTEGER, bytes_ul INTEGER)");
        long yesterday = IntervalDates.getDayStart(new Date()).getTime() - 14 * 3600000L;
        ContentValues row = new ContentValues();
        row.put("operator_id", 7);
        row.put("net_type_id", 0);
        row.put("start_time", IntervalDates.formatUtcTimestamp(new Date(yesterday)));
        row.put("gmt_offset", 0);
        row.put("bytes_dl", 4000);
        row.put("bytes_ul", 600);
        db.insert("app_stats", null, row);
        db.setVersion(64);
        db.close();

        host = DeviceHost.boot();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        for (int i = 0; i < 10 && !ImportStage.AsynchronousImportComplete.name()
                .equals(store.getStringValue("import_legacy_database_status", "")); i++) {
            host.settle();
        }
        assertEquals(ImportStage.AsynchronousImportComplete.name(), store.getStringValue("import_legacy_database_status", ""));

        // The engine carries on after the import: its components run, it has a GUID, and the
        // launcher leaves the splash.
        for (int i = 0; i < 10 && !ServiceEngine.getInstance().isBusy(); i++) {
            host.settle();
        }
        assertTrue(ServiceEngine.getInstance().isBusy());
        assertFalse(store.getStringValue("guid", "").isEmpty());
        host.launchApp();
        assertEquals(WelcomeActivity.class, host.follow().getClass());

        PlanConfig imported = null;
        for (PlanConfig plan : store.getAllPlanConfigs()) {
            if (plan.getUsageLimit() == 2147483648L) {
                imported = plan;
            }
        }
        assertNotNull(imported);
        assertEquals(PlanModeTypeEnum.Mobile, imported.getPlanModeType());
        assertEquals("310", imported.getSubscriber().getHomeNetwork().getMcc());
        WifiNetwork wifi = store.findNetwork("aa:bb:cc:dd:ee:ff", "CafeNet");
        assertNotNull(wifi);
        assertTrue(wifi.getIsPublic());
        assertEquals(4600, store.sumUsage(yesterday - 3600000L, yesterday + 3600000L,
                Collections.singletonList(imported), UsageFilterEnum.All, UsageCategoryEnum.Data));
    }
}
