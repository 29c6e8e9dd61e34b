package com.velnovel.android.da.service.engine.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.service.engine.stats.DataUsageCollectorTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TelephonyUsageCollectorTest {

    /** The device's call log and SMS store: one SQLite table per provider path. */
    public static class Providers extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, type INTEGER, number TEXT, date INTEGER, duration INTEGER, countryiso TEXT)");
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, address TEXT, date INTEGER, date_sent INTEGER, body TEXT)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().isEmpty() ? uri.getAuthority() : uri.getLastPathSegment();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
            // As the device's providers do: the row's table, and for SMS the conversations too.
            getContext().getContentResolver().notifyChange(uri, null);
            if (uri.getAuthority().equals("sms")) {
                getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
            }
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void call(Providers device, int type, long date, int seconds) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.NUMBER, "+12025550143");
        row.put(CallLog.Calls.DATE, date);
        row.put(CallLog.Calls.DURATION, seconds);
        row.put(CallLog.Calls.COUNTRY_ISO, "US");
        device.insert(CallLog.Calls.CONTENT_URI, row);
    }

    private static void sms(Providers device, int type, long date, String body) {
        ContentValues row = new ContentValues();
        row.put(Telephony.Sms.TYPE, type);
        row.put(Telephony.Sms.ADDRESS, "+12025550143");
        row.put(Telephony.Sms.DATE, date);
        row.put(Telephony.Sms.DATE_SENT, date);
        row.put(Telephony.Sms.BODY, body);
        device.insert(Telephony.Sms.CONTENT_URI, row);
    }

    /** The UI's total for today on the home or roaming mobile plan. */
    private static long total(DeviceHost host, boolean roaming, UsageCategoryEnum category) throws Exception {
        List<PlanConfig> plans = new ArrayList<PlanConfig>();
        for (PlanConfig plan : host.sync.fetchAllPlans()) {
            if (plan.getPlanModeType() == (roaming ? PlanModeTypeEnum.Roaming : PlanModeTypeEnum.Mobile) && plan.getIsRoaming() == roaming) {
                plans.add(plan);
            }
        }
        long now = System.currentTimeMillis();
        return host.sync.fetchTotalUsage(now - 86400000L, now + 3600000L, plans, category, UsageFilterEnum.NonZeroRatedOnly);
    }

    @Test
    public void callsAndSmsInTheProvidersComeBackAsTelephonyUsage() throws Exception {
        Providers device = Robolectric.buildContentProvider(Providers.class).create("call_log;sms").get();
        ShadowTelephonyManager telephony = DataUsageCollectorTest.homeSim(RuntimeEnvironment.getApplication());
        final DeviceHost host = DeviceHost.boot();
        try {
            host.sync.acceptTermsOfService(true);
            // Calls and messages after the engine's first pass; the providers tell their observers.
            long now = System.currentTimeMillis();
            call(device, CallLog.Calls.INCOMING_TYPE, now, 90);
            call(device, CallLog.Calls.OUTGOING_TYPE, now, 30);
            call(device, CallLog.Calls.OUTGOING_TYPE, now, 0);
            call(device, CallLog.Calls.MISSED_TYPE, now, 0);
            sms(device, Telephony.Sms.MESSAGE_TYPE_INBOX, now, "hello");
            sms(device, Telephony.Sms.MESSAGE_TYPE_SENT, now, new String(new char[200]).replace('\0', 'x'));
            sms(device, Telephony.Sms.MESSAGE_TYPE_DRAFT, now, "draft");
            // Observed changes are collected with the engine's next usage update.
            assertTrue(DataUsageCollectorTest.await(host, new DataUsageCollectorTest.Condition() {
                public boolean holds() throws Exception {
                    return total(host, false, UsageCategoryEnum.Message) > 0 && total(host, false, UsageCategoryEnum.Voice) > 0;
                }
            }));
            // 90 s and 30 s count as 2 and 1 minutes; the unanswered and missed calls don't count.
            assertEquals(3L, total(host, false, UsageCategoryEnum.Voice));
            // One segment in, two out (200 characters); the draft doesn't count.
            assertEquals(3L, total(host, false, UsageCategoryEnum.Message));

            // A call abroad is charged to the roaming plan; the home plan keeps its minutes.
            DataUsageCollectorTest.roamAbroad(host, telephony);
            call(device, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 60);
            assertTrue(DataUsageCollectorTest.await(host, new DataUsageCollectorTest.Condition() {
                public boolean holds() throws Exception {
                    return total(host, true, UsageCategoryEnum.Voice) > 0;
                }
            }));
            assertEquals(1L, total(host, true, UsageCategoryEnum.Voice));
            assertEquals(3L, total(host, false, UsageCategoryEnum.Voice));
        } finally {
            host.shutdown();
        }
    }
}
