/*
 * Places an order for a store item by posting its id and reports the result through the caller's
 * DataBufferRedeemResponse. requestRedeem serializes a RedeemRequest with the item id and checks
 * the callback's response type. It then posts to the order path with the signed guid header and a
 * RedeemResponseParser bound to that response. The parser copies the message and maps the server
 * status to an order state, marking unknown statuses unsuccessful; it passes nothing to the store.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;
import com.velnovel.android.da.service.engine.databuffer.model.RedeemRequest;
import com.velnovel.android.da.service.engine.databuffer.model.RedeemResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class RedeemHandler extends BaseHandler {

    public RedeemHandler(EngineDelegate engine) {
        super(engine);
    }

    /**
     * Returns true once the POST is dispatched; returns false if serialization gave null or the
     * callback holds another response type, in which case nothing is sent.
     */
    public final boolean requestRedeem(StoreItem storeItem, ResponseCallback serverResponseCallback) {
        RedeemRequest params = new RedeemRequest();
        // Only the store item id from the item goes into the request.
        params.storeItemId = storeItem.getStoreItemId();
        String json = new Gson().toJson(params);
        if(json != null) {
            if(!(serverResponseCallback.response instanceof DataBufferRedeemResponse)) {
                Logger.error("RedeemHandler", "serverResponseCallback should contain DataBufferRedeemResponse object");
            }
            else {
                final Map<String, String> headers = new HashMap<String, String>();
                headers.put(ServiceHttpClient.authHeader, getHashedGuid());
                DataBufferHttpClient.postJson(getContext(),
                        buildPath("order")
                        , json
                        , headers
                        , new ResponseHandler(serverResponseCallback, new RedeemResponseParser((DataBufferRedeemResponse) serverResponseCallback.response), null));

                return true;
            }
        }

        return false;
    }

    public final class RedeemResponseParser extends ResponseCodeParser
    {
        /**
         * Caller-owned result object that parseResponse fills in place.
         */
        DataBufferRedeemResponse response;

        public RedeemResponseParser(DataBufferRedeemResponse response) {
            this.response = response;
        }

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject jsonObject) throws IllegalArgumentException {
            new StringBuilder("SuccessResponseParser. Json: ").append(jsonObject == null ? null : jsonObject.toString());

            // Null, empty or {} bodies throw before the message or state is set.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())
                    || "{}".equals(jsonObject.toString())) {
                throw new IllegalArgumentException("Unable to parse response");
            }

            RedeemResponse deserializedResponse = new Gson().fromJson(jsonObject.toString(), RedeemResponse.class);
            response.setMessage(deserializedResponse.message);

            // Status 200 gives order state 1, and codes 1021 to 1024 give states 2 to 5 in order,
            // so 1023 gives 4. Any other code, such as 1025, is logged, sets wasSuccessful to
            // false and leaves the order state unset.
            switch(deserializedResponse.status) {
                case 200:
                    response.setOrderState(1);
                    break;
                case 1021:
                    response.setOrderState(2);
                    break;
                case 1022:
                    response.setOrderState(3);
                    break;
                case 1023:
                    response.setOrderState(4);
                    break;
                case 1024:
                    response.setOrderState(5);
                    break;
                default:
                    Logger.error("RedeemHandler", "Unknown response code: " + deserializedResponse.status);
                    response.setWasSuccessful(false);
                    break;
            }

            // The base parser runs whatever the status, once the body has been accepted.
            return super.parseResponse(statusCode, headers, jsonObject);
        }
    }
}
