/*
 * Handles the plan-list response. Its parser needs both a non-empty JSON body and a Last-Modified
 * header, whose name comes from ServiceHttpClient.lastModifiedHeader. If either is missing, the
 * callback gets false and an IllegalArgumentException is thrown. Otherwise the body becomes a
 * PlansResponse, the header value goes to the store under the key PlanDetailsHandler reads, and
 * engine.refreshItems receives the plan IDs together with the same callback.
 */
package com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.planRecommender.PlansResponse;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.control.BooleanCallback;
import com.velnovel.android.da.service.engine.control.EngineHost;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.planmatcher.BaseRequest;

import org.json.JSONObject;

public final class PlansHandler extends BaseRequest
{
    public PlansHandler(EngineHost engine)
    {
        super(engine);

    }

    /**
     * Inner class; build it from a PlansHandler instance so it reaches the shared engine.
     */
    public final class PlansResponseParser extends ResponseCodeParser
    {

        /**
         * May be null; every use checks for that.
         */
        private BooleanCallback callback;


        public PlansResponseParser(BooleanCallback callback)
        {
            this.callback = callback;
        }


        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject json) throws IllegalArgumentException
        {
            new StringBuilder("SuccessPlansResponseParser. Json: ").append(json == null ? null : json.toString());

            String lastModified = null;

            for (final Header header : headers)
            {
                // Header names match case-insensitively; the first match wins.
                if (StringUtils.equalsIgnoreCase(header.getName(), ServiceHttpClient.lastModifiedHeader))
                {
                    lastModified = header.getValue();
                    break;
                }
            }

            if (json == null || TextUtils.isEmpty(json.toString()) || "{}".equals(json.toString()) || TextUtils.isEmpty(lastModified))
            {
                // Check for a valid callback and invoke
                if(callback != null)
                {
                    // false is reported before the throw, so the caller hears of the failure even
                    // if the exception is caught elsewhere.
                    callback.onResult(false);
                }
                throw new IllegalArgumentException("Unable to parse plans response");
            }

            Gson plansResponseGson = new Gson();
            PlansResponse plansResponse = plansResponseGson.fromJson(json.toString(), PlansResponse.class);

            PersistentStoreManager storeFacade = (PersistentStoreManager) engine.getStoreFacade();
            // The timestamp is handed over before refreshItems is called.
            storeFacade.getContextByKey("plan_request_last_modified_time", lastModified);

            // This parser never reports true itself; success is left to refreshItems, which gets
            // the callback.
            engine.refreshItems(plansResponse.getPlanIds(), this.callback);

            return super.parseResponse(statusCode, headers, json);
        }
    }


}
