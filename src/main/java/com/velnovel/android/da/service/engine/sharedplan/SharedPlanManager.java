package com.velnovel.android.da.service.engine.sharedplan;

import android.content.Context;

import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.Marker;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.control.SharedPlanConfigSource;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the Shared Plan configuration.
 *
 * The group lives on the server (paths below "/sharedplan/"): this device's copy of it, its member
 * devices and this device's secret are updated from every group the server answers with.
 */
public class SharedPlanManager extends ThreadedComponent implements SharedPlanConfigSource, Marker {

    private static final String GROUPS_PATH = "/sharedplan/groups";

    /** Preference holding this device's group, secret, name and plan across restarts. */
    private static final String STATE_KEY = "shared_plan_state";

    /**
     * The same instance is returned by every getSharedPlanConfig call. Changes made through it are
     * seen by all callers.
     */
    private final SharedPlanPlanConfig config = new SharedPlanPlanConfig();

    /** This device, and the group's devices as the server last listed them. */
    private final SharedPlanDevice device = new SharedPlanDevice();
    private final List<SharedPlanDevice> devices = new ArrayList<SharedPlanDevice>();

    /** Given by the server when this device creates or joins the group. */
    private String deviceSecret;

    /** The group as the server last answered with it; null without one. */
    private JSONObject lastGroup;

    /** Set once the state was read from the store; changes are written back from then on. */
    private boolean loaded;


    // Singleton Stuff
    private static volatile SharedPlanManager instance;

    /**
     * Creates the single instance on first use; the lock is taken only while it is still null.
     */
    public static SharedPlanManager getInstance() {
        if (instance == null) {
            synchronized(SharedPlanManager.class) {
                if (instance == null) {
                    instance = new SharedPlanManager();
                }
            }
        }
        return instance;
    }


    /**
     * Reporting was turned off. A shared plan needs reporting, so the shared configuration is
     * marked unconfigured.
     */
    public static void onReporterDisabled() {
        SharedPlanManager manager = instance;
        if (manager != null) {
            synchronized (manager) {
                manager.config.setIsConfigured(false);
            }
        }
    }


    private SharedPlanManager(){
        // Starts unconfigured, without a server group.
        config.setIsConfigured(false);
        device.setSharedPlanUser(new SharedPlanUser());
        clearGroup();
    }



    /**
     * run2 and onEngineReady have empty bodies and do no work.
     */
    @Override
    public final void run2() {


    }

    @Override
    public final void onEngineReady(Engine engine) {
        load();
    }

    /**
     * Reads the group this device was in when the engine last ran.
     */
    private synchronized void load() {
        loaded = false;
        clearGroup();
        device.setDisplayName(null);
        device.getSharedPlanUser().setDisplayName(null);
        device.setServerDeviceId(null);
        String text = PersistentStoreManager.getInstance().getStringValue(STATE_KEY, "");
        try {
            if (!text.isEmpty()) {
                JSONObject state = new JSONObject(text);
                if (state.has("name")) {
                    setDisplayName(state.getString("name"));
                }
                applyPlan(state.getJSONObject("plan"));
                config.getSharedPlanGroup().setQuotaType(SharedPlanQuotaTypeEnum.valueOf(state.getString("quota_type")));
                if (state.has("secret")) {
                    deviceSecret = state.getString("secret");
                }
                if (state.has("group")) {
                    apply(state.getJSONObject("group"), new SharedPlanResponse(), null);
                }
                config.setIsConfigured(state.getBoolean("configured"));
            }
        } catch (JSONException e) {
            Logger.error("SharedPlanManager", "Unusable stored shared plan: " + e.getMessage());
            clearGroup();
        }
        loaded = true;
    }

    /**
     * Writes this device's group, secret, name and plan to the store.
     */
    private void save() {
        if (!loaded) {
            return;
        }
        JSONObject state = new JSONObject();
        put(state, "group", lastGroup);
        put(state, "secret", deviceSecret);
        put(state, "name", device.getDisplayName());
        put(state, "plan", planJson(config));
        put(state, "quota_type", config.getSharedPlanGroup().getQuotaType().name());
        put(state, "configured", config.getIsConfigured());
        PersistentStoreManager.getInstance().getContextByKey(STATE_KEY, state.toString());
    }

    @Override
    public final SharedPlanPlanConfig getSharedPlanConfig(){
        return config;
    }

    // -------------------------------------------------------------------- local state

    /**
     * A member of a group on the server, with a plan set up on this device.
     */
    public final synchronized boolean isActive() {
        return config.getIsConfigured() && config.getSharedPlanGroup().getServerGroupId() != null && deviceSecret != null;
    }

    /** This device; its server id is the engine's guid. */
    public final synchronized SharedPlanDevice getDevice() {
        if (device.getServerDeviceId() == null || device.getServerDeviceId().isEmpty()) {
            device.setServerDeviceId(PersistentStoreManager.getInstance().getStringValue("guid", ""));
        }
        return device;
    }

    public final synchronized List<SharedPlanDevice> getDevices() {
        return new ArrayList<SharedPlanDevice>(devices);
    }

    public final synchronized boolean setDisplayName(String displayName) {
        getDevice().setDisplayName(displayName);
        device.getSharedPlanUser().setDisplayName(displayName);
        save();
        return true;
    }

    /**
     * Takes the plan values the screens edited. The group is the server's: only its quota type is
     * taken, and only before the group exists there.
     */
    public final synchronized boolean update(SharedPlanPlanConfig edited) {
        int id = config.getId();
        PlanConfig.copy(edited, config);
        config.setId(id);
        if (config.getSharedPlanGroup().getServerGroupId() == null && edited.getSharedPlanGroup() != null) {
            config.getSharedPlanGroup().setQuotaType(edited.getSharedPlanGroup().getQuotaType());
        }
        save();
        return true;
    }

    /**
     * The plan limit changed from oldLimit to newLimit: byte quotas keep their share of the plan.
     */
    public final synchronized boolean scaleAllocations(long oldLimit, long newLimit) {
        if (config.getSharedPlanGroup().getQuotaType() != SharedPlanQuotaTypeEnum.Absolute || oldLimit <= 0 || newLimit <= 0) {
            return false;
        }
        for (SharedPlanDevice member : devices) {
            member.setQuota(scale(member.getQuota(), newLimit, oldLimit));
        }
        getDevice().setQuota(scale(device.getQuota(), newLimit, oldLimit));
        save();
        return true;
    }

    /**
     * Drops the group (left, removed, or given up before joining); the plan values stay.
     */
    public final synchronized SharedPlanPlanConfig clearGroup() {
        SharedPlanGroup group = new SharedPlanGroup();
        group.setQuotaType(SharedPlanQuotaTypeEnum.Absolute);
        config.setSharedPlanGroup(group);
        config.setIsConfigured(false);
        if (config.getPlanModeType() == null) {
            config.setPlanModeType(PlanModeTypeEnum.Mobile);
            config.setUsageCategory(UsageCategoryEnum.Data);
            config.setStartDate(IntervalDates.getIntervalStart(new Date(), IntervalTypeEnum.Monthly, 1, null, PeriodBoundary.StartBoundary));
            config.setIntervalType(IntervalTypeEnum.Monthly);
            config.setIntervalCount(1);
            config.setIsRecurring(true);
        }
        deviceSecret = null;
        devices.clear();
        device.getSharedPlanUser().setSharedPlanGroup(group);
        device.setIsAdmin(false);
        device.setIsRegistered(false);
        device.setQuota(0);
        lastGroup = null;
        save();
        return config;
    }

    // -------------------------------------------------------------------- requests

    /** Creates the group from the plan and this device's name; this device becomes its owner. */
    public final void create(Context context, SharedPlanResponse response, ServerResponseCallback callback) {
        JSONObject body;
        synchronized (this) {
            body = deviceJson();
            put(body, "quota_type", config.getSharedPlanGroup().getQuotaType().name());
            put(body, "plan", planJson(config));
        }
        post(context, GROUPS_PATH, body, response, callback);
    }

    /** Looks the group up by its PIN, before joining it. */
    public final void fetch(Context context, String pin, SharedPlanResponse response, ServerResponseCallback callback) {
        JSONObject params = new JSONObject();
        put(params, "pin", pin);
        DataBufferHttpClient.getWithParams(context, GROUPS_PATH, params.toString(), null,
                new ResponseHandler(callback, new GroupParser(response), null));
    }

    /** Joins the group last fetched by PIN, under this device's name. */
    public final void join(Context context, SharedPlanResponse response, ServerResponseCallback callback) {
        JSONObject body;
        String groupId;
        synchronized (this) {
            body = deviceJson();
            put(body, "pin", config.getSharedPlanGroup().getGroupPin());
            groupId = config.getSharedPlanGroup().getServerGroupId();
        }
        post(context, GROUPS_PATH + "/" + groupId + "/join", body, response, callback);
    }

    /**
     * Sends the plan and quota type, and each given device's quota (none when devices is null).
     */
    public final void update(Context context, SharedPlanPlanConfig plan, List<SharedPlanDevice> quotas,
                             SharedPlanResponse response, ServerResponseCallback callback) {
        JSONObject body = new JSONObject();
        put(body, "plan", planJson(plan));
        if (plan.getSharedPlanGroup() != null) {
            put(body, "quota_type", plan.getSharedPlanGroup().getQuotaType().name());
        }
        if (quotas != null) {
            JSONArray array = new JSONArray();
            for (SharedPlanDevice member : quotas) {
                JSONObject entry = new JSONObject();
                put(entry, "device_id", member.getServerDeviceId());
                put(entry, "quota", member.getQuota());
                array.put(entry);
            }
            put(body, "devices", array);
        }
        post(context, groupPath("update"), body, response, callback);
    }

    /** Removes a member (owner), or this device itself: leaving the group. */
    public final void remove(Context context, String serverDeviceId, SharedPlanResponse response, ServerResponseCallback callback) {
        JSONObject body = new JSONObject();
        put(body, "device_id", serverDeviceId);
        post(context, groupPath("remove"), body, response, callback);
    }

    /** A new PIN for the group (owner). */
    public final void resetPin(Context context, SharedPlanResponse response, ServerResponseCallback callback) {
        post(context, groupPath("pin"), new JSONObject(), response, callback);
    }

    /** Reports this device's usage since the start of the plan period. */
    public final void reportStats(Context context, long start, long end, long usage, SharedPlanResponse response,
                                  ServerResponseCallback callback) {
        JSONObject body = new JSONObject();
        put(body, "start", start);
        put(body, "end", end);
        put(body, "usage", usage);
        post(context, groupPath("stats"), body, response, callback);
    }

    /**
     * The group's usage between start and end, or one device's when serverDeviceId is given; the
     * answer is in the response's usage.
     */
    public final void fetchUsage(Context context, long start, long end, String serverDeviceId, SharedPlanResponse response,
                                 ServerResponseCallback callback) {
        JSONObject params = new JSONObject();
        put(params, "start", String.valueOf(start));
        put(params, "end", String.valueOf(end));
        GroupParser parser = new GroupParser(response);
        parser.usageOf = serverDeviceId;
        DataBufferHttpClient.getWithParams(context, groupPath(null), params.toString(), headers(),
                new ResponseHandler(callback, parser, null));
    }

    /** Fetches the group to bring this device's copy up to date. */
    public final void sync(Context context, ServerResponseCallback callback) {
        fetchUsage(context, 0, Long.MAX_VALUE, null, new SharedPlanResponse(), callback);
    }

    private void post(Context context, String path, JSONObject body, SharedPlanResponse response, ServerResponseCallback callback) {
        DataBufferHttpClient.postJson(context, path, body.toString(), headers(),
                new ResponseHandler(callback, new GroupParser(response), null));
    }

    private synchronized String groupPath(String action) {
        return GROUPS_PATH + "/" + config.getSharedPlanGroup().getServerGroupId() + (action == null ? "" : "/" + action);
    }

    private synchronized Map<String, String> headers() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Device-Id", getDevice().getServerDeviceId());
        if (deviceSecret != null) {
            headers.put("X-Device-Secret", deviceSecret);
        }
        return headers;
    }

    private JSONObject deviceJson() {
        JSONObject body = new JSONObject();
        put(body, "device_id", getDevice().getServerDeviceId());
        put(body, "device_name", device.getDisplayName());
        return body;
    }

    private static JSONObject planJson(SharedPlanPlanConfig plan) {
        JSONObject json = new JSONObject();
        put(json, "usage_limit", plan.getUsageLimit());
        put(json, "usage_limit_adjustment", plan.getUsageLimitAdjustment());
        put(json, "interval_type", plan.getIntervalType() == null ? null : plan.getIntervalType().name());
        put(json, "interval_count", plan.getIntervalCount());
        put(json, "is_recurring", plan.getIsRecurring());
        put(json, "start_date", plan.getStartDate() == null ? 0 : plan.getStartDate().getTime());
        return json;
    }

    private static long scale(long quota, long newLimit, long oldLimit) {
        return BigInteger.valueOf(quota).multiply(BigInteger.valueOf(newLimit))
                .divide(BigInteger.valueOf(oldLimit)).longValue();
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Takes a group the server answered with: its id, PIN, quota type, plan and devices. A group
     * that no longer lists this device (left or removed) is dropped.
     */
    private synchronized void apply(JSONObject json, SharedPlanResponse response, String usageOf) throws JSONException {
        if (!json.has("group_id")) {
            clearGroup();
            return;
        }
        SharedPlanGroup group = config.getSharedPlanGroup();
        boolean member = json.has("device_secret");
        if (member) {
            deviceSecret = json.getString("device_secret");
        }
        group.setServerGroupId(json.getString("group_id"));
        group.setGroupPin(json.getString("pin"));
        group.setPinExpiryTimestamp(new Date(json.getLong("pin_expiry")));
        group.setQuotaType(SharedPlanQuotaTypeEnum.valueOf(json.getString("quota_type")));

        applyPlan(json.getJSONObject("plan"));

        String me = getDevice().getServerDeviceId();
        List<String> known = new ArrayList<String>();
        for (SharedPlanDevice listedBefore : devices) {
            known.add(listedBefore.getServerDeviceId());
        }
        JSONArray list = json.getJSONArray("devices");
        List<SharedPlanDevice> listed = new ArrayList<SharedPlanDevice>();
        long usage = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            SharedPlanUser user = new SharedPlanUser();
            user.setSharedPlanGroup(group);
            user.setDisplayName(entry.getString("device_name"));
            SharedPlanDevice listedDevice = new SharedPlanDevice();
            listedDevice.setId(i + 1);
            listedDevice.setSharedPlanUser(user);
            listedDevice.setServerDeviceId(entry.getString("device_id"));
            listedDevice.setDisplayName(entry.getString("device_name"));
            listedDevice.setQuota(entry.getLong("quota"));
            listedDevice.setIsAdmin(entry.getBoolean("owner"));
            listedDevice.setIsRegistered(true);
            listed.add(listedDevice);
            if (!known.isEmpty() && !known.contains(listedDevice.getServerDeviceId())) {
                // The screens offer to split the plan again
                PersistentStoreManager.getInstance().getContextByKey("shared_plan_device_added", "1");
            }
            if (usageOf == null || usageOf.equals(listedDevice.getServerDeviceId())) {
                usage += entry.getLong("usage");
            }
            if (listedDevice.getServerDeviceId().equals(me)) {
                member = true;
                device.setId(i + 1);
                device.setQuota(listedDevice.getQuota());
                device.setIsAdmin(listedDevice.getIsAdmin());
                device.setIsRegistered(true);
                group.setAmGroupOwner(listedDevice.getIsAdmin());
            }
        }
        if (deviceSecret != null && !member) {
            // This device is no longer in the group.
            clearGroup();
            return;
        }
        devices.clear();
        if (deviceSecret != null) {
            devices.addAll(listed);
        }
        lastGroup = json;
        save();
        response.setSharedPlanGroup(group);
        if (response.getSharedPlanDevice() == null) {
            response.setSharedPlanDevice(device);
        }
        response.setUsage(usage);
    }

    private void applyPlan(JSONObject plan) throws JSONException {
        if (plan.has("usage_limit")) {
            config.setUsageLimit(plan.getLong("usage_limit"));
            config.setUsageLimitAdjustment(plan.getLong("usage_limit_adjustment"));
            config.setIntervalType(IntervalTypeEnum.valueOf(plan.getString("interval_type")));
            config.setIntervalCount(plan.getInt("interval_count"));
            config.setIsRecurring(plan.getBoolean("is_recurring"));
            config.setStartDate(new Date(plan.getLong("start_date")));
        }
    }

    /** Applies the group in a 2xx answer before the response code goes to the caller. */
    private final class GroupParser extends ResponseCodeParser {

        private final SharedPlanResponse response;
        String usageOf;

        GroupParser(SharedPlanResponse response) {
            this.response = response;
        }

        @Override
        public ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject json) throws IllegalArgumentException {
            if (json == null) {
                throw new IllegalArgumentException("no group in the answer");
            }
            try {
                apply(json, response, usageOf);
            } catch (JSONException e) {
                Logger.error("SharedPlanManager", "Unusable group: " + e.getMessage());
                throw new IllegalArgumentException(e);
            }
            return super.parseResponse(statusCode, headers, json);
        }
    }
}
