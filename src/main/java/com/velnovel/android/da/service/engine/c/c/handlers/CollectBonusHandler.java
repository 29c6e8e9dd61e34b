/*
 * Asks the server to collect the pending bonus points with a GET, then updates both the stored
 * balances and the caller's DataBufferCollectBonusResponse from the reply. requestCollectBonus
 * checks the callback's response type, then sends the request with the signed guid header and a
 * CollectBonusResponseParser bound to that response. The parser writes the new balance and total,
 * sets the bonus balance to zero, copies the message and maps the status to a collect state.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectBonusResponse;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;
import com.velnovel.android.da.service.engine.databuffer.model.CollectBonusResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CollectBonusHandler extends BaseHandler {
    public CollectBonusHandler(EngineDelegate engine) {
        super(engine);
    }

    /**
     * Returns false, after a log line, when the callback holds a different response type;
     * otherwise the request is sent and true is returned.
     */
    public boolean requestCollectBonus(ResponseCallback serverResponseCallback) {

        if (!(serverResponseCallback.response instanceof DataBufferCollectBonusResponse)) {
            Logger.error("CollectBonusHandler", "serverResponseCallback should contain DataBufferCollectBonusResponse object");
        } else {

            final Map<String, String> headers = new HashMap<String, String>();
            headers.put(ServiceHttpClient.authHeader, getHashedGuid());
            // This is sent as a GET with an empty JSON parameter object; the action is identified
            // only by the collect_bonus path.
            DataBufferHttpClient.getWithParams(getContext(),
                    buildPath("collect_bonus")
                    , "{}"
                    , headers
                    , new ResponseHandler(serverResponseCallback,
                            new CollectBonusResponseParser((DataBufferCollectBonusResponse)serverResponseCallback.response),
                            null));

            return true;
        }

        return false;
    }

    public final class CollectBonusResponseParser extends ResponseCodeParser {

        /**
         * Caller-owned result object that parseResponse fills in place.
         */
        DataBufferCollectBonusResponse response;

        public CollectBonusResponseParser(DataBufferCollectBonusResponse response) {
            this.response = response;
        }

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject jsonObject) throws IllegalArgumentException {
            ServerResponseCodeEnum responseCodeEnum = ServerResponseCodeEnum.Ok;

            new StringBuilder("SuccessResponseParser. Json: ").append(jsonObject == null ? null : jsonObject.toString());

            // A null, empty or {} body throws before any balance key is written.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())
                    || "{}".equals(jsonObject.toString())) {
                throw new IllegalArgumentException("Unable to parse response");
            }

            CollectBonusResponse deserializedResponse = new Gson().fromJson(jsonObject.toString(), CollectBonusResponse.class);
            PersistentStoreManager storeFacade = (PersistentStoreManager) engine.getStoreFacade();
            // These store writes come before the status switch, so they happen for any status,
            // including those logged as unknown.
            storeFacade.getContextByKey("data_buffer_balance", Integer.toString(deserializedResponse.balance));
            storeFacade.getContextByKey("data_buffer_total_balance", Integer.toString(deserializedResponse.totalPoints));
            // bonus balance is reset after collection
            storeFacade.getContextByKey("data_buffer_bonus_balance", "0");
            response.setMessage(deserializedResponse.message);

            // Only 200 counts as success: it sets collect state 1 and the collected points, so
            // collectedBonusPoints 40, for example, becomes points 40. Anything else is logged and
            // marks the response unsuccessful, leaving state and points unset.
            switch (deserializedResponse.status) {
                case 200:
                    response.setCollectState(1);
                    response.setPoints(deserializedResponse.collectedBonusPoints);
                    break;
                default:
                    Logger.error("CollectBonusHandler", "Unknown response code: " + deserializedResponse.status);
                    response.setWasSuccessful(false);
                    break;
            }

            return super.parseResponse(statusCode, headers, jsonObject);
        }
    }
}
