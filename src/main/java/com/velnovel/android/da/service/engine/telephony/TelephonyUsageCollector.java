/*
 * Turns new call log, SMS and MMS provider rows into Usage records and stores them through the
 * engine's store. Messages queued with sendMessage2 are handled in processMessage2. onEngineReady
 * subscribes to system time changes, registers content observers and queues a full pass. Observer
 * callbacks only set pending flags, which are consumed when a location-received message arrives,
 * so those passes attach location and network context, while full passes skip it. Each category
 * keeps a last-sync timestamp under a store key, and each counted row gets a TelephonyLog entry,
 * so a row returned again by the date filter is not added twice. run2 reverses the registrations.
 */
package com.velnovel.android.da.service.engine.telephony;

import android.content.ContentProviderClient;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.Telephony;
import android.text.format.DateUtils;

import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.AppOpEnum;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.PhoneNumber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.TelephonyLog;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.service.engine.collector.CachingCollector;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.time.SystemTimeListener;
import com.velnovel.android.da.service.engine.monitor.time.SystemTimeMonitor;

import java.util.Calendar;
import java.util.Date;

public class TelephonyUsageCollector extends CachingCollector {

    private static final String TAG = "TelephonyUsageCollector";

    /**
     * Store keys for the millisecond timestamp each category was last scanned up to, read by
     * getLastSyncTime and handed to setLastSyncTime; the country ISO key is only read here, as the
     * default country for phone numbers.
     */
    private static final String TELEPHONY_LAST_CALL_LOG_SYNC_KEY = "last_call_log_sync";
    private static final String TELEPHONY_LAST_SMS_LOG_INSERT_KEY = "last_sms_log_insert";
    private static final String TELEPHONY_LAST_MMS_LOG_INSERT_KEY = "last_mms_log_insert";
    private static final String LAST_KNOWN_NETWORK_COUNTRY_ISO_KEY = "last_known_network_country_iso";

    /**
     * Message codes dispatched in processMessage2; each observer code is passed into
     * registerObserver so that observer posts its own code. ACTION_LOCATION_RECEIVED is never sent
     * from this class; when it arrives it runs the deferred collections.
     */
    private static final int MESSAGE_COLLECT = 1;
    private static final int MESSAGE_SET_LAST_TIME_CHANGE = 2;
    private static final int MESSAGE_SMS_LOG_OBSERVER = 3;
    private static final int MESSAGE_CALL_LOG_OBSERVER = 4;
    private static final int APP_OP_CHANGED = 5;
    private static final int ACTION_LOCATION_RECEIVED = 2003;

    /**
     * Observers are created by registerObserver on first use and kept so run2 can unregister the
     * exact instances that were registered.
     */
    private ContentObserver smsObserver;
    private ContentObserver conversationObserver;
    private ContentObserver callLogObserver;

    /**
     * Chosen once in the constructor by SDK level, so every query and getColumnIndex call uses
     * names matching the running platform.
     */
    private final SmsColumns smsColumns;
    private final MmsColumns mmsColumns;

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile TelephonyUsageCollector instance;

    private TelephonyUsageCollector() {
        smsColumns = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? new LegacySmsColumns() : new KitKatSmsColumns();
        mmsColumns = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? new LegacyMmsColumns() : new KitKatMmsColumns();
    }

    /**
     * The unlocked first check avoids synchronizing once the instance exists; the second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static TelephonyUsageCollector getInstance() {
        if (instance == null) {
            synchronized (TelephonyUsageCollector.class) {
                if (instance == null) {
                    instance = new TelephonyUsageCollector();
                }
            }
        }
        return instance;
    }

    /**
     * Held in a field because the same object must be passed both to subscribe and to unsubscribe.
     */
    private SystemTimeListener systemTimeListener = new SystemTimeListener() {

        @Override
        public void onTimeChanged() {
            // Only posts a message, so the resync runs in processMessage2 with the rest of the
            // collector's work rather than inside the monitor callback.
            sendMessage2(MESSAGE_SET_LAST_TIME_CHANGE, null);
        }

        // Stored timestamps are epoch milliseconds, so a zone change alone does not move them
        // relative to the sync points.
        @Override
        public void onTimeZoneChanged() {
            // Not required.
        }
    };

    @Override
    public void onEngineReady(Engine engine) {
        super.onEngineReady(engine);
        // run2() unsubscribes with this same listener object, so the field must not be replaced
        // while subscribed.
        super.dispatchToMonitor(MonitorType.SystemTimeMonitor, systemTimeListener, true);
        // notifyDescendants false: only changes reported for the calls URI itself fire this
        // observer.
        callLogObserver = registerObserver(callLogObserver, CallLog.Calls.CONTENT_URI, false, MESSAGE_CALL_LOG_OBSERVER);
        // notifyDescendants true, so a change under any path below conversations fires it; SMS and
        // MMS share this one observer and the MESSAGE_SMS_LOG_OBSERVER code.
        conversationObserver = registerObserver(conversationObserver, Uri.parse("content://mms-sms/conversations/"), true, MESSAGE_SMS_LOG_OBSERVER);
        // Queues the first full pass, which ignores location, instead of scanning inside this
        // callback.
        sendMessage2(MESSAGE_COLLECT, null);
    }

    /**
     * Tears down what onEngineReady set up. Each observer field is nulled after unregistering so a
     * later onEngineReady gets a fresh instance from registerObserver.
     */
    @Override
    public void run2() {
        stopAndWait();
        super.dispatchToMonitor(MonitorType.SystemTimeMonitor, systemTimeListener, false);
        if (callLogObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(callLogObserver);
            callLogObserver = null;
        }
        if (conversationObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(conversationObserver);
            conversationObserver = null;
        }
        if (smsObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
        super.run2();
    }

    /**
     * Pending flags set by the observer codes and cleared only after ACTION_LOCATION_RECEIVED runs
     * the matching collection, so many provider changes before then collapse into one pass.
     */
    private boolean smsLogRequested;
    private boolean callLogRequested;

    @Override
    protected void processMessage2(Message msg) {
        super.processMessage2(msg);
        switch (msg.what) {
            case MESSAGE_SET_LAST_TIME_CHANGE: {
                long current = System.currentTimeMillis();
                Engine engine = getEngine();
                engine.getListenerRegistry(MonitorType.SystemTimeMonitor);
                long delta = SystemTimeMonitor.getLastTimeChangeDelta();
                // A clock jump can leave the stored sync points wrong relative to new rows. So
                // when the delta exceeds one minute, each point is reset from
                // store.getLastUsageTime for its category and a full pass follows; TelephonyLog
                // entries keep rows already counted from being added again. E.g. a 30 s drift is
                // ignored, a 5 min jump triggers the resync.
                if (delta > DateUtils.MINUTE_IN_MILLIS) {// Ignore small time drift
                    StoreFacade store = engine.getEngine();
                    setLastSyncTime(store.getLastUsageTime(UsageCategoryEnum.Sms, current), TELEPHONY_LAST_SMS_LOG_INSERT_KEY);
                    setLastSyncTime(store.getLastUsageTime(UsageCategoryEnum.Mms, current), TELEPHONY_LAST_MMS_LOG_INSERT_KEY);
                    setLastSyncTime(store.getLastUsageTime(UsageCategoryEnum.Voice, current), TELEPHONY_LAST_CALL_LOG_SYNC_KEY);
                    collectAll();
                }
                break;
            }

            case MESSAGE_SMS_LOG_OBSERVER:
                smsLogRequested = true;
                break;

            case MESSAGE_CALL_LOG_OBSERVER:
                callLogRequested = true;
                break;

            // msg.obj must be an AppOperationStates. A Granted read permission triggers an
            // immediate full pass for that permission, without location; ReadSms covers both SMS
            // and MMS.
            case APP_OP_CHANGED: {
                AppOperationStates states = (AppOperationStates) msg.obj;
                if (AppOperationStates.Mode.Granted.equals(states.getOpState(AppOpEnum.ReadCallLog)))
                    collectCallLog(true);
                if (AppOperationStates.Mode.Granted.equals(states.getOpState(AppOpEnum.ReadSms))) {
                    collectSms(true);
                    collectMms(true);
                }
                break;
            }

            // Deferred collections run here with ignoreLocation false, so their usages carry the
            // last location and network context. Each flag is cleared after its collection has
            // run.
            case ACTION_LOCATION_RECEIVED: {
                if (callLogRequested) {
                    collectCallLog(false);// Collect updated call log
                    callLogRequested = false;
                }
                if (smsLogRequested) {
                    collectMms(false);// Collect updated MMS log
                    collectSms(false);// Collect updated SMS log
                    smsLogRequested = false;
                }
                break;
            }

            case MESSAGE_COLLECT:
                collectAll();
                break;
        }
    }

    /**
     * Full pass over all three categories with ignoreLocation true, so createUsage never reads the
     * location monitor. getPlanConfig still reads NetworkContextMonitor.
     */
    public final void collectAll() {
        collectCallLog(true);
        collectSms(true);
        collectMms(true);
    }

    /**
     * Proceeds unless ReadCallLog is explicitly NotGranted, so an unknown state still tries the
     * query and relies on the SecurityException catch. Rows with DATE after the sync point are
     * checked against TelephonyLog by _ID, and qualifying calls become Voice usages with duration
     * seconds as ingress or egress.
     */
    private void collectCallLog(boolean ignoreLocation) {
        try {
            if (!AppOperationStates.Mode.NotGranted.equals(
                    AppOpsUtil.getAppOpStates(getContext()).getOpState(AppOpEnum.ReadCallLog))) {
                // Timestamp when we started checking call log
                long current = System.currentTimeMillis();
                // current is taken before the query, so a call logged while this scan runs still
                // has DATE greater than the next sync point and is picked up next time.
                long last = getLastSyncTime(current, TELEPHONY_LAST_CALL_LOG_SYNC_KEY);
                PlanConfig planConfig = getPlanConfig();
                // COUNTRY_ISO is requested only from Lollipop on, matching the guarded read inside
                // the loop; requesting it on older releases would not match that guard.
                @SuppressWarnings("MissingPermission")
                Cursor cursor = getContext().getContentResolver().query(
                        CallLog.Calls.CONTENT_URI,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? new String[] {
                                CallLog.Calls._ID,
                                CallLog.Calls.TYPE,
                                CallLog.Calls.NUMBER,
                                CallLog.Calls.DATE,
                                CallLog.Calls.DURATION,
                                CallLog.Calls.COUNTRY_ISO }
                                : new String[] {
                                CallLog.Calls._ID,
                                CallLog.Calls.TYPE,
                                CallLog.Calls.NUMBER,
                                CallLog.Calls.DATE,
                                CallLog.Calls.DURATION },
                        String.format("%s > ?", CallLog.Calls.DATE),
                        new String[] { String.valueOf(last) },
                        null);
                try {
                // moveToFirst false covers an empty result: nothing is added, but the sync point
                // below still advances.
                if (cursor != null && cursor.moveToFirst()) {
                    int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
                    int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                    int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                    int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
                    int callIdIndex = cursor.getColumnIndex(CallLog.Calls._ID);
                    // The stored network ISO, uppercased, is the starting country. On Lollipop and
                    // later it is replaced by each new row's own COUNTRY_ISO, and that value
                    // carries into later rows until replaced again.
                    final String lastIso = getEngine().getEngine()
                            .getStringValue(LAST_KNOWN_NETWORK_COUNTRY_ISO_KEY, "")
                            .toUpperCase();
                    String countryIso = lastIso;
                    do {
                        // Dive into telephony log to check if the item already in the log
                        int localCallLogId = cursor.getInt(callIdIndex);
                        // The TelephonyLog lookup by provider row id keeps a call from being
                        // counted twice when the date filter returns it again, for example after a
                        // time-change resync moves the sync point back.
                        boolean alreadyInLog = getEngine().getEngine().getTelephonyLog(
                                UsageCategoryEnum.Voice, localCallLogId) != null;
                        if (!alreadyInLog) {
                            int type = cursor.getInt(typeIndex);
                            int duration = cursor.getInt(durationIndex);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                countryIso = cursor.getString(cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                            }
                            // Example: incoming with duration 0 still counts, outgoing with
                            // duration 0 is skipped, and any other type value is skipped whatever
                            // its duration.
                            if (type == CallLog.Calls.INCOMING_TYPE
                                    || (type == CallLog.Calls.OUTGOING_TYPE
                                    && duration > 0)) {// Unanswered outgoing calls don't count
                                long callDate = cursor.getLong(dateIndex);

                                Usage usage = createUsage(ignoreLocation);
                                usage.setUsageCategory(UsageCategoryEnum.Voice);
                                usage.setPlanConfig(planConfig);
                                usage.setUsageTimestamp(new Date(callDate));
                                usage.setPhoneNumber(toPhoneNumber(
                                        cursor.getString(numberIndex),
                                        countryIso));
                                if (type == CallLog.Calls.INCOMING_TYPE) {
                                    usage.addIngressUsage(duration);// Duration is in seconds
                                } else {
                                    usage.addEgressUsage(duration);// Duration is in seconds
                                }
                                new StringBuilder("Call type: ").append(type).append(". Date: ")
                                        .append(new Date(cursor.getLong(dateIndex)));
                                // The TelephonyLog entry is written only when addUsage returns
                                // true, so a row is marked as seen only once its usage is stored.
                                boolean added = getEngine().getEngine().addUsage(usage);
                                if (added) {
                                    TelephonyLog callLog = new TelephonyLog();
                                    callLog.setUsageCategory(UsageCategoryEnum.Voice);
                                    callLog.setLogId(localCallLogId);
                                    getEngine().getEngine().saveTelephonyLog(callLog);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                } finally {
                    // Runs even if a row read throws, so the cursor is never left open.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Advances after every completed scan, even one that added nothing; a
                // SecurityException skips this and leaves the old sync point in place.
                setLastSyncTime(current, TELEPHONY_LAST_CALL_LOG_SYNC_KEY);
            }
        } catch (SecurityException e) {
            Logger.errorWithException(TAG, "Can't access call log: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as collectCallLog, driven by the SmsColumns chosen in the constructor. A row
     * matches if either date_sent or date is after the sync point, and its timestamp comes from
     * resolveTimestamp. Inbox rows add ingress segments, sent rows add egress segments, and any
     * other type is skipped.
     */
    private void collectSms(boolean ignoreLocation) {
        try {
            if (!AppOperationStates.Mode.NotGranted.equals(
                    AppOpsUtil.getAppOpStates(getContext()).getOpState(AppOpEnum.ReadSms))) {
                // Timestamp when we started checking SMS inbox
                long current = System.currentTimeMillis();
                // Sync times are milliseconds, the same unit as SMS date columns, so no scaling is
                // needed here, unlike collectMms.
                long last = getLastSyncTime(current, TELEPHONY_LAST_SMS_LOG_INSERT_KEY);
                boolean insertSuccess = false;
                PlanConfig planConfig = getPlanConfig();
                @SuppressWarnings("MissingPermission")
                Cursor cursor = getContext().getContentResolver()
                        .query(smsColumns.contentUri(),
                                new String[]{"*"},
                                String.format("%s > ? OR %s > ?", smsColumns.dateSentColumn(), smsColumns.dateColumn()),
                                new String[]{String.valueOf(last), String.valueOf(last)},
                                null);
                try {
                // With no rows, insertSuccess stays false and the sync point is not moved.
                if (cursor != null && cursor.moveToFirst()) {
                    int typeIndex = cursor.getColumnIndex(smsColumns.typeColumn());
                    int numberIndex = cursor.getColumnIndex(smsColumns.addressColumn());
                    int dateIndex = cursor.getColumnIndex(smsColumns.dateColumn());
                    int dateSentIndex = cursor.getColumnIndex(smsColumns.dateSentColumn());
                    int bodyIndex = cursor.getColumnIndex(smsColumns.bodyColumn());
                    int smsIdIndex = cursor.getColumnIndex(smsColumns.idColumn());
                    final String lastIso = getEngine().getEngine()
                            .getStringValue(LAST_KNOWN_NETWORK_COUNTRY_ISO_KEY, "")
                            .toUpperCase();
                    String countryIso = lastIso;
                    do {
                        int localSmsId = cursor.getInt(smsIdIndex);
                        boolean alreadyInLog = getEngine().getEngine().getTelephonyLog(
                                UsageCategoryEnum.Sms, localSmsId) != null;
                        if (!alreadyInLog) {
                            int type = cursor.getInt(typeIndex);
                            long smsDate = cursor.getLong(dateIndex);
                            long smsDateSent = cursor.getLong(dateSentIndex);
                            // current is passed as the upper bound, so a row whose dates both lie
                            // after the scan start yields 0 and is skipped below.
                            smsDate = resolveTimestamp(smsDate, smsDateSent, current);
                            if (smsDate != 0) {
                                Usage usage = createUsage(ignoreLocation);
                                usage.setUsageCategory(UsageCategoryEnum.Sms);
                                usage.setUsageTimestamp(new Date(smsDate));
                                usage.setPlanConfig(planConfig);
                                usage.setPhoneNumber(toPhoneNumber(
                                        cursor.getString(numberIndex),
                                        countryIso));
                                if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                                    usage.addIngressUsage(countSmsSegments(cursor.getString(bodyIndex)));
                                } else if (type == Telephony.Sms.MESSAGE_TYPE_SENT) {
                                    usage.addEgressUsage(countSmsSegments(cursor.getString(bodyIndex)));
                                } else {
                                    // Inside the do-while, continue jumps to the moveToNext
                                    // condition, so the loop goes on with the next row and this
                                    // one gets no TelephonyLog entry.
                                    continue;
                                }
                                new StringBuilder("SMS type: ").append(type).append(". ID: ").append(localSmsId)
                                        .append(". Date: ").append(new Date(cursor.getLong(dateIndex)))
                                        .append(". Date_sent: ").append(new Date(cursor.getLong(dateSentIndex)));
                                // insertSuccess is overwritten by each insert, so after the loop
                                // it reflects only the most recent addUsage call.
                                insertSuccess = getEngine().getEngine().addUsage(usage);
                                if (insertSuccess) {
                                    TelephonyLog smsLog = new TelephonyLog();
                                    smsLog.setUsageCategory(UsageCategoryEnum.Sms);
                                    smsLog.setLogId(localSmsId);
                                    getEngine().getEngine().saveTelephonyLog(smsLog);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // The sync point moves only when the last attempted insert in this pass succeeded;
                // a pass with no new rows leaves it where it was.
                if (insertSuccess) {
                    setLastSyncTime(current, TELEPHONY_LAST_SMS_LOG_INSERT_KEY);
                }
            }
        } catch (SecurityException e) {
            Logger.errorWithException(TAG, "Can't access SMS log: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as collectSms, but the queries go through a ContentProviderClient that is released
     * in finally. Each new inbox or sent row counts as one event, and the number comes from a
     * second query on that message's addr path. If no provider client can be acquired, nothing is
     * read and the sync point is not moved.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void collectMms(boolean ignoreLocation) {
        try {
            if (!AppOperationStates.Mode.NotGranted.equals(
                    AppOpsUtil.getAppOpStates(getContext()).getOpState(AppOpEnum.ReadSms))) {
                // Timestamp when we started checking MMS inbox
                long current = System.currentTimeMillis();
                // MMS dates are stored in seconds
                long last = getLastSyncTime(current, TELEPHONY_LAST_MMS_LOG_INSERT_KEY) / 1000;
                boolean insertSuccess = false;
                PlanConfig planConfig = getPlanConfig();
                // acquireContentProviderClient returns null when no provider serves the URI; that
                // case skips the whole block below.
                ContentProviderClient mmsProvider = getContext().getContentResolver().acquireContentProviderClient(mmsColumns.contentUri());
                if (mmsProvider != null) {
                    Cursor cursor = null;
                    Cursor addressCursor = null;
                    try {
                        // Define query parameters
                        final String[] projection = new String[] {"*"};
                        // Both bounds use last, already converted to seconds, so a row matches if
                        // either stored date is after the sync point.
                        final String selection = String.format("%s > ? OR %s > ?", mmsColumns.dateSentColumn(), mmsColumns.dateColumn());
                        final String[] selectionArgs = new String[] {String.valueOf(last), String.valueOf(last)};
                        // Address types in the MMS addr table
                        final String msgBoxSentType = "137";
                        final String msgBoxReceiveType = "151";
                        cursor = mmsProvider.query(mmsColumns.contentUri(),
                                projection,
                                selection,
                                selectionArgs,
                                null);
                        // addredssQueryArgument and mmsAddressTableUri are set per row before the
                        // address query, and type and the date values are read again for each row.
                        if (cursor != null && cursor.moveToFirst()) {
                            String[] addredssQueryArgument;
                            Uri mmsAddressTableUri;
                            int typeIndex = cursor.getColumnIndex(mmsColumns.msgBoxColumn());
                            int dateIndex = cursor.getColumnIndex(mmsColumns.dateColumn());
                            int dateSentIndex = cursor.getColumnIndex(mmsColumns.dateSentColumn());
                            int mmsIdIndex = cursor.getColumnIndex(mmsColumns.idColumn());
                            final String lastIso = getEngine().getEngine()
                                    .getStringValue(LAST_KNOWN_NETWORK_COUNTRY_ISO_KEY, "")
                                    .toUpperCase();
                            String countryIso = lastIso;
                            long smsDate, smsDateSent;
                            int type, localMmsId;
                            do {
                                localMmsId = cursor.getInt(mmsIdIndex);
                                boolean alreadyInLog = getEngine().getEngine().getTelephonyLog(UsageCategoryEnum.Mms, localMmsId) != null;
                                if (!alreadyInLog) {
                                    type = cursor.getInt(typeIndex);
                                    smsDate = cursor.getLong(dateIndex);
                                    smsDateSent = cursor.getLong(dateSentIndex);
                                    // Stored MMS dates and current / 1000 are both in seconds, and
                                    // the chosen value is scaled back to milliseconds; a 0 result
                                    // for a future message stays 0. E.g. current 5,999 ms becomes
                                    // 5 s, and a chosen 5 s becomes 5,000 ms.
                                    smsDate = resolveTimestamp(smsDate, smsDateSent, current / 1000) * 1000;
                                    if (smsDate != 0) {
                                        Usage usage = createUsage(ignoreLocation);
                                        usage.setUsageCategory(UsageCategoryEnum.Mms);
                                        usage.setUsageTimestamp(new Date(smsDate));
                                        usage.setPlanConfig(planConfig);
                                        // Inbox rows look up the address stored with type "137",
                                        // sent rows the one with type "151"; the per-row argument
                                        // is set here before the address query.
                                        if (type == Telephony.Mms.MESSAGE_BOX_INBOX) {
                                            usage.addIngressUsage(1L);// Assuming MMS is 1 Event
                                            addredssQueryArgument = new String[] {msgBoxSentType};
                                        } else if (type == Telephony.Mms.MESSAGE_BOX_SENT) {
                                            usage.addEgressUsage(1L);// Assuming MMS is 1 Event
                                            addredssQueryArgument = new String[] {msgBoxReceiveType};
                                        } else {
                                            // continue moves on to the next row, so other message
                                            // boxes are neither counted nor marked in
                                            // TelephonyLog.
                                            continue;
                                        }
                                        // Reads the same id column as localMmsId. For id 42 the
                                        // address path becomes the content URI followed by
                                        // 42/addr.
                                        int mId = cursor.getInt(cursor.getColumnIndex(mmsColumns.idColumn()));
                                        mmsAddressTableUri = Uri.withAppendedPath(mmsColumns.contentUri(), String.format("%d/addr", mId));
                                        // The previous row's address cursor is closed before it is
                                        // replaced; the last one is closed in finally.
                                        if (addressCursor != null) {
                                            addressCursor.close();
                                        }
                                        addressCursor = mmsProvider.query(
                                                mmsAddressTableUri,
                                                projection,
                                                "type=?",
                                                addredssQueryArgument, null);
                                        // Only the first matching address row is used. When none
                                        // matches, the usage is still added, but without a phone
                                        // number.
                                        if (addressCursor != null && addressCursor.moveToFirst()) {
                                            usage.setPhoneNumber(toPhoneNumber(addressCursor.getString(addressCursor.getColumnIndex(mmsColumns.addressColumn())), countryIso));
                                        }
                                        new StringBuilder("MMS type: ").append(type).append(". ID: ").append(localMmsId)
                                                .append(". Date: ").append(new Date(smsDate))
                                                .append(". Date_sent: ").append(new Date(cursor.getLong(dateSentIndex)));
                                        // As in collectSms, insertSuccess holds only the result of
                                        // the most recent insert.
                                        insertSuccess = getEngine().getEngine().addUsage(usage);
                                        if (insertSuccess) {
                                            TelephonyLog mmsLog = new TelephonyLog();
                                            mmsLog.setUsageCategory(UsageCategoryEnum.Mms);
                                            mmsLog.setLogId(localMmsId);
                                            getEngine().getEngine().saveTelephonyLog(mmsLog);
                                        }
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (final RemoteException e) {
                        Logger.error(TAG, String.format("RemoteExceptionError %s while reading Mms log", e.getMessage()));
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (addressCursor != null) {
                            addressCursor.close();
                        }
                        // Releases the client after both cursors are closed.
                        mmsProvider.release();
                    }
                    if (insertSuccess) {
                        setLastSyncTime(current, TELEPHONY_LAST_MMS_LOG_INSERT_KEY);
                    }
                }
            }
        } catch (SecurityException e) {
            Logger.errorWithException(TAG, "Can't access MMS log: " + e.getMessage(), e);
        }
    }

    /**
     * Counts billing segments from the body length in UTF-16 chars. A null body or up to 160 chars
     * is one segment; longer text is split into 153-char parts, rounded up: 161 gives 2, 306 gives
     * 2, 307 gives 3.
     */
    private static int countSmsSegments(String smsText) {
        int segments = 1;
        if (smsText != null && smsText.length() > 160) {
            segments = (int) Math.ceil(smsText.length() / 153.0);
        }
        return segments;
    }

    /**
     * Reuses the observer passed in, or creates one whose onChange posts the given code, then
     * registers it for uri. With a null Handler, onChange runs on whatever thread delivers the
     * notification, which is why it only posts a message. The caller must keep the returned
     * observer to unregister it later.
     */
    private ContentObserver registerObserver(ContentObserver smsObserver, Uri uri, boolean notifyDescendants, final int what) {
        if (smsObserver == null)
            smsObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    sendMessage2(what, null);
                }
            };
        getContext().getContentResolver().registerContentObserver(uri, notifyDescendants, smsObserver);
        return smsObserver;
    }

    /**
     * Returns the stored millisecond value. If none is stored (0), it returns the first day of the
     * month three months back, at the same time of day as current. The day is set to 1 before
     * subtracting months, so a 31st never gets clamped into a shorter month.
     */
    private long getLastSyncTime(long current, String key) {
        long localLast = getEngine().getEngine().getLongValue(key, 0L);
        if (localLast == 0) {
            // Default to the first day of the month three months back.
            Calendar last = Calendar.getInstance();
            last.setTimeInMillis(current);
            last.set(Calendar.DAY_OF_MONTH, 1);
            last.add(Calendar.MONTH, -3);
            localLast = last.getTimeInMillis();
        }
        return localLast;
    }

    /**
     * Hands the millisecond value, as a decimal string, to the store under key; getLastSyncTime
     * reads the same key back as a long.
     */
    public final void setLastSyncTime(long last, String key) {
        getEngine().getEngine().getContextByKey(key, String.valueOf(last));
    }

    /**
     * A null or empty ISO is passed on as null, so the store default and a missing per-call
     * COUNTRY_ISO are treated alike.
     */
    private static PhoneNumber toPhoneNumber(String dest, String isoIn) {
        String iso;
        if (isoIn == null || isoIn.isEmpty())
            iso = null;
        else
            iso = isoIn;
        return new PhoneNumber(dest, iso);
    }

    /**
     * With ignoreLocation false, copies the last location, mobile network, radio access technology
     * and Wi-Fi network from the monitors, which must be registered with the engine or the casts
     * and field reads fail. The time zone offset is always the device's current offset at
     * collection time, not the offset when the message or call happened.
     */
    private Usage createUsage(boolean ignoreLocation) {
        final Usage usage = new Usage();
        if (!ignoreLocation) {
            Engine engine = getEngine();
            LocationMonitor locationMonitor = (LocationMonitor) engine.getListenerRegistry(MonitorType.LocationMonitor);
            NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
            usage.setLocation(locationMonitor.getLastLocation());
            usage.setMobileNetwork(networkContextMonitor.mobileNetwork);
            usage.setRadioAccessTechnology(networkContextMonitor.contextState.rat);
            usage.setWifiNetwork(networkContextMonitor.wifiNetwork);
        }
        usage.setTimeZoneOffset(IntervalDates.getTimeZoneOffsetSeconds());
        return usage;
    }

    /**
     * Evaluated once per collection pass, so every usage in that pass shares one config. Roaming
     * with true is returned only when the first condition is false and isRoaming() is true; every
     * other path returns Mobile with false.
     */
    private PlanConfig getPlanConfig() {
        Engine engine = getEngine();
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
        boolean mobile = !networkContextMonitor.contextState.connected && !networkContextMonitor.contextState.simPresent;
        return mobile ? engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false)
                : networkContextMonitor.isRoaming() ? engine.createDefaultPlanConfig(PlanModeTypeEnum.Roaming, true)
                : engine.createDefaultPlanConfig(PlanModeTypeEnum.Mobile, false);
    }

    /**
     * Prefers the later of the two dates unless it lies after current, then falls back to the
     * earlier; if that is also after current, returns 0, which callers treat as skip. With current
     * 100: (80, 90) gives 90, (80, 120) gives 80, (110, 120) gives 0. A zero date_sent with a
     * valid date returns the date.
     */
    private static long resolveTimestamp(long smsDate, long smsDateSent, long current) {
        // Pick up earlier time from date and date_sent
        long date = Math.min(smsDate, smsDateSent);
        // Pick up later time from date and date_sent
        long older = Math.max(smsDate, smsDateSent);
        // Prefer the later time unless it lies in the future
        date = older <= current ? older : date;
        return date <= current ? date : 0;// Ignore messages from the future
    }
}
