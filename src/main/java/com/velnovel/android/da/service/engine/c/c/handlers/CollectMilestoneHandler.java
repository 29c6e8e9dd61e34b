/*
 * Posts a request to collect one check-in milestone, identified by its id, and reports the outcome
 * through the caller's DataBufferCollectMilestoneResponse. requestCollectMilestone serializes a
 * CollectCheckInMilestoneRequest holding the milestone id and checks the callback's response type.
 * It then sends the JSON with the signed guid header and a parser bound to that response. The
 * parser fills in the message, the collect state and, on success, the points; it passes nothing to
 * the store.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectMilestoneResponse;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;
import com.velnovel.android.da.service.engine.databuffer.model.CollectCheckInMilestoneRequest;
import com.velnovel.android.da.service.engine.databuffer.model.CollectCheckInMilestoneResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CollectMilestoneHandler extends BaseHandler {

    public CollectMilestoneHandler(EngineDelegate engine ) {
        super(engine);
    }

    /**
     * Returns true once the request is sent; returns false if serialization gave null or the
     * callback's response is not a DataBufferCollectMilestoneResponse.
     */
    public final boolean requestCollectMilestone(CheckInMilestoneItem milestoneItem, ResponseCallback serverResponseCallback) {
        CollectCheckInMilestoneRequest params = new CollectCheckInMilestoneRequest();
        // Only the milestone id is taken from the item; its other fields are not sent.
        params.checkInMilestoneId = milestoneItem.getCheckInMilestoneId();
        String json = new Gson().toJson(params);
        if(json != null) {
            // The parser casts the response to this type, so a mismatch is logged and the call
            // returns false without sending anything.
            if(!(serverResponseCallback.response instanceof DataBufferCollectMilestoneResponse)) {
                Logger.error("CollectMilestoneHandler", "serverResponseCallback should contain DataBufferCollectMilestoneResponse object");
            }
            else {
                final Map<String, String> headers = new HashMap<String, String>();
                headers.put(ServiceHttpClient.authHeader, getHashedGuid());
                DataBufferHttpClient.postJson(getContext(),
                        buildPath("collect_checkin_milestone")
                        , json
                        , headers
                        , new ResponseHandler(serverResponseCallback, new CollectMilestoneResponseParser((DataBufferCollectMilestoneResponse) serverResponseCallback.response), null));

                return true;
            }
        }

        return false;
    }

    public final class CollectMilestoneResponseParser extends ResponseCodeParser
    {
        /**
         * Result object shared with the caller and written by parseResponse.
         */
        DataBufferCollectMilestoneResponse response;

        public CollectMilestoneResponseParser(DataBufferCollectMilestoneResponse response) {
            this.response = response;
        }

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject jsonObject) throws IllegalArgumentException {
            new StringBuilder("SuccessResponseParser. Json: ").append(jsonObject == null ? null : jsonObject.toString());

            // Null, empty or {} bodies throw before the response object changes.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())
                    || "{}".equals(jsonObject.toString())) {
                throw new IllegalArgumentException("Unable to parse response");
            }

            CollectCheckInMilestoneResponse deserializedResponse = new Gson().fromJson(jsonObject.toString(), CollectCheckInMilestoneResponse.class);
            response.setMessage(deserializedResponse.message);

            // Status 200 sets state 1 plus the awarded points, 1001 sets state 2 and 1002 sets
            // state 3; status 1002, for example, leaves the points unset. Any other code is logged
            // and marks the response unsuccessful with no state set.
            switch(deserializedResponse.status) {
                case 200:
                    response.setCollectState(1);
                    response.setPoints(deserializedResponse.points);
                    break;
                case 1001:
                    response.setCollectState(2);
                    break;
                case 1002:
                    response.setCollectState(3);
                    break;
                default:
                    Logger.error("CollectMilestoneHandler", "Unknown response code: " + deserializedResponse.status);
                    response.setWasSuccessful(false);
                    break;
            }

            // The base parser still runs for every status once the body has been accepted.
            return super.parseResponse(statusCode, headers, jsonObject);
        }
    }
}
