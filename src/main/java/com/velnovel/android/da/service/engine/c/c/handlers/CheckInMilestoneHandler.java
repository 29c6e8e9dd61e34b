/*
 * Fetches the list of check-in milestones with a conditional GET and replaces the stored
 * milestones with the list from the reply. The Last-Modified value from an earlier reply is kept
 * in the store and sent back as the standard HTTP If-Modified-Since header. On a reply, the parser
 * first picks the Last-Modified header out of the response headers, then rejects a blank body and
 * deserializes the rest. storeMilestones then saves the timestamp, clears the old milestones and
 * saves each new one in order.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.databuffer.model.CheckInMilestoneEntity;
import com.velnovel.android.da.service.engine.databuffer.model.CheckInMilestoneResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CheckInMilestoneHandler extends BaseHandler {

    public CheckInMilestoneHandler(EngineDelegate engine) {
        super(engine);
    }

    public final boolean requestCheckInMilestones(ServerResponseCallback serverResponseCallback) {
        PersistentStoreManager storeFacade = (PersistentStoreManager) engine.getStoreFacade();
        // An empty value, which is the default when the key is absent, leaves out
        // If-Modified-Since, so the request is sent without a condition.
        String lastModified = storeFacade.getStringValue("checkin_milestone_request_last_modified_time", "");
        final Map<String, String> headers = new HashMap<String, String>();
        if(!TextUtils.isEmpty(lastModified)) {
            //add if modified since header if we have Last modified time
            headers.put(ServiceHttpClient.ifModifiedSinceHeader, lastModified);
        }
        headers.put(ServiceHttpClient.authHeader, getHashedGuid());
        DataBufferHttpClient.getWithParams(getContext(),
                buildPath("checkin_milestones")
                , "{}"
                , headers
                , new ResponseHandler(serverResponseCallback, new CheckInMilestoneResponseParser(), null));

        // This always returns true; the outcome reaches the callback only through ResponseHandler.
        return true;
    }

    public final class CheckInMilestoneResponseParser extends ResponseCodeParser
    {
        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject jsonObject) throws IllegalArgumentException {
            String lastModified = null;
            ServerResponseCodeEnum responseCodeEnum = ServerResponseCodeEnum.Ok;

            new StringBuilder("SuccessStoreResponseParser. Json: ").append(jsonObject == null ? null : jsonObject.toString());
            // Header names are compared case-insensitively, and the first Last-Modified match
            // wins.
            for (Header header : headers) {
                if (StringUtils.equalsIgnoreCase(header.getName(), ServiceHttpClient.lastModifiedHeader)) {
                    lastModified = header.getValue();
                    break;
                }
            }
            // A missing header only logs a warning; parsing goes on, and storeMilestones then
            // skips saving a timestamp.
            if (TextUtils.isEmpty(lastModified)) {
                Logger.warn("CheckInMilestoneHandler", "Last-Modified header expected but not set!");
            }

            // The body check comes after the header scan, so a blank body throws even when
            // Last-Modified was present, and neither the timestamp nor the milestones are stored.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())
                    || "{}".equals(jsonObject.toString())) {
                throw new IllegalArgumentException("Unable to parse store response");
            }

            CheckInMilestoneResponse response = new Gson().fromJson(jsonObject.toString(), CheckInMilestoneResponse.class);
            storeMilestones(response, lastModified);

            return super.parseResponse(statusCode, headers, jsonObject);
        }
    }

    protected static void storeMilestones(CheckInMilestoneResponse response, String lastModified) {
        PersistentStoreManager storeFacade = (PersistentStoreManager) engine.getStoreFacade();
        // The timestamp is saved only when it is non-empty, so a reply without Last-Modified keeps
        // the earlier value for the next If-Modified-Since.
        if(!TextUtils.isEmpty(lastModified)) {
            storeFacade.getContextByKey("checkin_milestone_request_last_modified_time", lastModified);
        }

        // The stored milestones are cleared before saving, so the saved items come from this reply
        // only; an empty milestones array leaves none saved.
        storeFacade.clearMilestones();
        for(CheckInMilestoneEntity milestoneEntity : response.milestones) {
            // Each entity is copied field by field into a CheckInMilestoneItem, including its
            // collected flag, and saved in the order the reply lists it.
            CheckInMilestoneItem milestoneItem = new CheckInMilestoneItem();
            milestoneItem.setCheckInMilestoneId(milestoneEntity.id);
            milestoneItem.setCheckIns(milestoneEntity.checkins);
            milestoneItem.setPointsMin(milestoneEntity.pointsMin);
            milestoneItem.setPointsMax(milestoneEntity.pointsMax);
            milestoneItem.setType(milestoneEntity.type);
            milestoneItem.setCollected(milestoneEntity.collected);
            storeFacade.saveCheckInMilestone(milestoneItem);
        }
    }
}
