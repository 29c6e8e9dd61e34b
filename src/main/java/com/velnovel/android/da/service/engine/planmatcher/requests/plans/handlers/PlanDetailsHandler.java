/*
 * Turns a plan-details response, a JSON object mapping plan IDs to plan JSON, into AvailablePlan
 * records for the engine. The nested parser flattens the object into a map of ID to JSON string
 * and passes it to storePlans. storePlans parses each value with Gson, checks it with isPlanValid
 * and hands every plan to engine.selectPlan, valid or not, with its validity flag. All records
 * share one timestamp, read from the store key that PlansHandler's parser passes to
 * getContextByKey, and one subscriber taken from the network-context monitor. The static engine
 * set in BaseRequest must already be in place before parsing.
 */
package com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Data;
import com.velnovel.android.da.common.sdk.entities.planRecommender.LongDistance;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Plan;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Roaming;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Text;
import com.velnovel.android.da.common.sdk.entities.planRecommender.Voice;
import com.velnovel.android.da.common.sdk.entities.planRecommender.ZeroRatedApp;
import com.velnovel.android.da.common.sdk.entities.planRecommender.ZeroRatedTime;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.planmatcher.BaseRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlanDetailsHandler extends BaseRequest
{
    public PlanDetailsHandler(com.velnovel.android.da.service.engine.control.EngineHost engine)
    {
        super(engine);
    }

    protected static void storePlans(Map<String, String> response)
    {
        // The cast assumes the host's store facade is a PersistentStoreManager; any other type
        // throws ClassCastException here.
        PersistentStoreManager store = (PersistentStoreManager) engine.getStoreFacade();

        String requestSetTime = store.getStringValue("plan_request_last_modified_time", "1");

        // The same subscriber object is attached to every plan built from this response.
        NetworkContextMonitor monitor = (NetworkContextMonitor) engine.getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        MobileSubscriber mobileSubscriber = monitor.subscriber;

        // With no entries, or an empty stored timestamp, nothing is passed to selectPlan.
        if (response.isEmpty() || TextUtils.isEmpty(requestSetTime))
        {
            return;
        }

        Gson gson = new Gson();

        for (Map.Entry<String, String> entry : response.entrySet())
        {
            // Gson returns null for an empty string, so such entries are skipped; malformed JSON
            // throws JsonSyntaxException out of the loop and stops the remaining entries.
            Plan plan = gson.fromJson(entry.getValue(), Plan.class);

            if (plan == null)
            {
                new StringBuilder("Invalid Plan JSON: ").append(entry.getValue());
                continue;
            }

            // Create and store available plan.
            AvailablePlan availablePlan = new AvailablePlan();
            // The map key is the plan ID; the raw JSON string, not the parsed Plan, is what
            // setPlan stores below.
            availablePlan.setPlanId(entry.getKey());
            availablePlan.setCarrierName(plan.getCarrier());
            availablePlan.setCarrierLogo(plan.getCarrierLogo());
            availablePlan.setDeviceCount(plan.getDeviceCount());
            availablePlan.setMobileSubscriber(mobileSubscriber);
            availablePlan.setTimeStamp(requestSetTime);
            // Invalid plans are still selected, carrying false here so later code can filter them.
            availablePlan.setIsValid(isPlanValid(plan));
            availablePlan.setPlan(entry.getValue());
            engine.selectPlan(availablePlan);
        }
    }

    /**
     * Checks required fields in a fixed order and returns false at the first failure: five
     * top-level fields, then data, voice and text must each be non-null. Their optional sub-lists
     * (roaming, long distance, zero-rated slots) are checked only when present. It also mutates
     * the parsed plan by removing zero-rated apps whose package name is blank. For example, a plan
     * with data and voice but no text returns false at the last check.
     */
    public static boolean isPlanValid(Plan plan)
    {
        if (plan.getCarrier() == null ||
                plan.getPlanName() == null ||
                plan.getInterfaceType() == null ||
                plan.getIntervalType() == null ||
                plan.getCurrency() == null)
        {
            return false;
        }

        Data data = plan.getData();
        if (data == null ||
                (data.getRoaming() != null && !areRoamingValid(data.getRoaming())) ||
                (data.getZeroRatedTimeSlots() != null && !areZeroRatedTimesValid(data.getZeroRatedTimeSlots())))
        {
            return false;
        }

        // Clean up any invalid apps and continue
        if (data.getZeroRatedApps() != null)
        {
            // One app with a null name fails the whole plan. The loop stops there, so
            // blank-package apps before it may already have been removed.
            boolean isZeroRatedAppValid = true;

            for (Iterator<ZeroRatedApp> iterator = data.getZeroRatedApps().iterator(); iterator.hasNext(); )
            {
                ZeroRatedApp app = iterator.next();
                if (app.getName() == null)
                {
                    isZeroRatedAppValid = false;
                    break;
                }
                String packageName = app.getAndroidPackage();

                // Remove apps with an empty or whitespace-only package name.
                if (TextUtils.isEmpty(packageName) ||
                        TextUtils.isEmpty(packageName.trim()))
                {
                    // Removing through the iterator rather than the list avoids a
                    // ConcurrentModificationException during the loop.
                    iterator.remove();
                }
            }

            if (!isZeroRatedAppValid)
            {
                return false;
            }
        }

        Voice voice = plan.getVoice();
        if (voice == null ||
                (voice.getRoaming() != null && !areRoamingValid(voice.getRoaming())) ||
                (voice.getLongDistance() != null && !areLongDistanceValid(voice.getLongDistance())) ||
                (voice.getZeroRatedTimeSlots() != null && !areZeroRatedTimesValid(voice.getZeroRatedTimeSlots())))
        {
            return false;
        }

        Text text = plan.getText();
        if (text == null ||
                (text.getRoaming() != null && !areRoamingValid(text.getRoaming())) ||
                (text.getLongDistance() != null && !areLongDistanceValid(text.getLongDistance())) ||
                (text.getZeroRatedTimeSlots() != null && !areZeroRatedTimesValid(text.getZeroRatedTimeSlots())))
        {
            return false;
        }

        return true;
    }

    /**
     * An empty list passes; any entry missing countries or cost fails the whole list.
     */
    private static boolean areRoamingValid(List<Roaming> roamings)
    {
        for (Roaming roaming : roamings)
        {
            if (roaming.getCountries() == null || roaming.getCost() == null)
            {
                return false;
            }

        }
        return true;
    }

    /**
     * Each time slot needs both a start and days of week; an empty list passes.
     */
    private static boolean areZeroRatedTimesValid(List<ZeroRatedTime> zeroRatedTimes)
    {
        for (ZeroRatedTime zeroRatedTime : zeroRatedTimes)
        {
            if (zeroRatedTime.getStart() == null || zeroRatedTime.getDaysOfWeek() == null)
            {
                return false;
            }

        }
        return true;
    }

    /**
     * Each entry needs a zone display name, country ISOs and a cost; an empty list passes.
     */
    private static boolean areLongDistanceValid(List<LongDistance> longDistances)
    {
        for (LongDistance longDistance : longDistances)
        {
            if (longDistance.getZoneDisplayName() == null || longDistance.getCountryISOs() == null || longDistance.getCost() == null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Inner class, so it must be created from a handler instance, as handler.new
     * PlanDetailsResponseParser().
     */
    public final class PlanDetailsResponseParser extends ResponseCodeParser
    {

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject json) throws IllegalArgumentException
        {
            new StringBuilder("SuccessPlanDetailsResponseParser. Json: ").append(json == null ? null : json.toString());
            Map<String, String> plans = new HashMap<String, String>();

            // Null, empty or "{}" bodies throw before anything is stored; an empty JSONObject
            // prints as "{}".
            if (json == null || TextUtils.isEmpty(json.toString()) || "{}".equals(json.toString()))
            {
                throw new IllegalArgumentException("Unable to parse plans response");
            }

            Iterator<String> sIt = json.keys();

            while (sIt.hasNext())
            {
                try
                {
                    String key = sIt.next();
                    // Android's org.json getString coerces a nested object to its JSON text, which
                    // is what storePlans later feeds to Gson; keys that fail are logged and
                    // skipped.
                    String val = json.getString(key);
                    plans.put(key, val);
                }
                catch (JSONException e)
                {
                    Logger.errorWithException("PlanDetailsHandler", e.getMessage(), e);
                }
            }

            // Plans are stored before the base parser runs, so its result code is computed only
            // after selection.
            storePlans(plans);
            return super.parseResponse(statusCode, headers, json);
        }
    }
}
