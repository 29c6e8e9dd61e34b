/*
 * Posts a check-in request as JSON and fills the caller's DataBufferCheckInResponse from the
 * reply. requestCheckIn checks that the callback carries that response type, then sends the
 * serialized CheckInRequest to the checkin path with the signed guid header. It hands
 * ResponseHandler a CheckInResponseParser bound to the same response object. The parser copies the
 * message and counters, maps the server status to a check-in state, and pushes count and countdown
 * to the service options before delegating to the base parser.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;
import com.velnovel.android.da.service.engine.databuffer.model.CheckInRequest;
import com.velnovel.android.da.service.engine.databuffer.model.CheckInResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CheckInHandler extends BaseHandler {

    public CheckInHandler(EngineDelegate engine) {
        super(engine);
    }

    /**
     * Returns true only once the request has been dispatched; false means nothing was sent, either
     * because serialization gave null or because the callback held the wrong response type.
     */
    public final boolean requestCheckIn(ResponseCallback serverResponseCallback) {

        CheckInRequest params = new CheckInRequest();
        String json = new Gson().toJson(params);
        if(json != null) {
            // The parser writes into this object after a cast, so the type is checked first; a
            // mismatch is logged and no request goes out.
            if(!(serverResponseCallback.response instanceof DataBufferCheckInResponse)) {
                Logger.error("CheckInHandler", "serverResponseCallback should contain DataBufferCheckInResponse object");
            }
            else {
                final Map<String, String> headers = new HashMap<String, String>();
                headers.put(ServiceHttpClient.authHeader, getHashedGuid());
                DataBufferHttpClient.postJson(getContext(),
                        buildPath("checkin")
                        , json
                        , headers
                        , new ResponseHandler(serverResponseCallback, new CheckInResponseParser((DataBufferCheckInResponse) serverResponseCallback.response), null));

                return true;
            }
        }

        return false;
    }

    public final class CheckInResponseParser extends ResponseCodeParser
    {
        /**
         * Caller-owned result object that parseResponse fills in place.
         */
        DataBufferCheckInResponse response;

        public CheckInResponseParser(DataBufferCheckInResponse response) {
            this.response = response;
        }

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject jsonObject) throws IllegalArgumentException {

            new StringBuilder("SuccessResponseParser. Json: ").append(jsonObject == null ? null : jsonObject.toString());

            // Null, empty or {} bodies throw before any field of the response object is touched.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())
                    || "{}".equals(jsonObject.toString())) {
                throw new IllegalArgumentException("Unable to parse response");
            }

            CheckInResponse deserializedResponse = new Gson().fromJson(jsonObject.toString(), CheckInResponse.class);
            response.setMessage(deserializedResponse.message);
            response.setCheckInCount(deserializedResponse.checkInCount);
            response.setCheckInCountdown(deserializedResponse.checkInCountdown);

            // Status 200 gives check-in state 1 and status 1001 gives state 2; a reply with status
            // 1001, for example, sets state 2 and leaves wasSuccessful as it was. Any other status
            // is logged and marks the response unsuccessful without setting a state.
            switch(deserializedResponse.status) {
                case 200:
                    response.setCheckInState(1);
                    break;
                case 1001:
                    response.setCheckInState(2);
                    break;
                default:
                    Logger.error("CheckInHandler", "Unknown response code: " + deserializedResponse.status);
                    response.setWasSuccessful(false);
                    break;
            }

            // This runs for every status, unknown ones included, so the counters reach the service
            // options whenever the body was accepted.
            engine.getServiceOptions().updateCheckInStatus(deserializedResponse.checkInCount, deserializedResponse.checkInCountdown);

            return super.parseResponse(statusCode, headers, jsonObject);
        }
    }
}
