/*
 * Sends a verification request with a phone number and country code as JSON to the "verification"
 * path. It maps the answer's status to a registration state on the caller's
 * DataBufferRegistrationResponse. verify builds the request and hands DataBufferHttpClient a
 * ResponseHandler that wraps the callback and a VerificationResponseParser. The parser writes the
 * message and state into the same response object the callback carries.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;
import com.velnovel.android.da.service.engine.databuffer.model.VerificationRequest;
import com.velnovel.android.da.service.engine.databuffer.model.VerificationResponse;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles HTTP(s) Verification requests.
 *
 */
public final class VerificationHandler extends BaseHandler {

    public VerificationHandler(EngineDelegate engine) {
        super(engine);
    }

    /**
     * Sends a verification request.
     * @return true if the request was issued, false otherwise.
     */
    public final boolean verify(String mdn, String countryCode, ResponseCallback callback) {
        // Stays false when callback.response is not a DataBufferRegistrationResponse, and no
        // request is sent then.
        boolean requestSent = false;

        // Create a JSON object from the supplied parameters.
        Gson gson = new Gson();
        VerificationRequest verifyRequest = new VerificationRequest();
        verifyRequest.phoneNumber = mdn;
        verifyRequest.countryCode = countryCode;
        String json = gson.toJson(verifyRequest);

        if (json != null) {
            // The parser writes into this exact type, so the check comes before the request is
            // built. A null callback makes this line throw.
            if (callback.response instanceof DataBufferRegistrationResponse) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put(ServiceHttpClient.authHeader, getHashedGuid());
                String completeUri = buildPath("verification");
                ResponseHandler responseHandler = new ResponseHandler(callback,
                        new VerificationResponseParser((DataBufferRegistrationResponse)callback.response), null);
                DataBufferHttpClient.postJson(getContext(), completeUri, json, extraHeaders, responseHandler);
                requestSent = true;
            } else {
                Logger.error("VerificationHandler", "serverResponseCallback should contain DataBufferRegistrationResponse object");
            }
        }

        return requestSent;
    }

    public final class VerificationResponseParser extends ResponseCodeParser {

        /**
         * The caller's response object; the parser's results reach the caller only through it.
         */
        private DataBufferRegistrationResponse response;

        public VerificationResponseParser(DataBufferRegistrationResponse registrationResponse) {
            response = registrationResponse;
        }

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject responseAsJson)
                throws IllegalArgumentException {

            new StringBuilder()
                    .append("SuccessVerificationResponseParser. Json: ")
                    .append(responseAsJson == null ? null : responseAsJson.toString());

            // A null, empty or "{}" body throws before the message or state changes.
            if (responseAsJson == null || TextUtils.isEmpty(responseAsJson.toString())
                    || "{}".equals(responseAsJson.toString())) {
                throw new IllegalArgumentException("Unable to parse verification response");
            } else {
                Gson gson = new Gson();
                VerificationResponse verificationResponse = gson.fromJson(responseAsJson.toString(),
                                                                          VerificationResponse.class);
                // The message is set before the status switch, so it is kept even for unknown
                // codes.
                response.setMessage(verificationResponse.message);
                // Handle the various conditions/expected responses.
                switch (verificationResponse.status) {
                    // Status 200 gives state 1, and 1003, 1005 and 1006 all share state 8.
                    case 200:
                        response.setRegistrationState(1);
                        break;
                    case 1001:
                        response.setRegistrationState(5);
                        break;
                    case 1002:
                        response.setRegistrationState(9);
                        break;
                    case 1003:
                    case 1005:
                    case 1006:
                        response.setRegistrationState(8);
                        break;
                    case 1004:
                        response.setRegistrationState(10);
                        break;
                    // An unlisted status is logged and clears the success flag, while the previous
                    // registration state is kept.
                    default:
                        Logger.error("VerificationHandler", "Unknown response code: " + verificationResponse.status);
                        response.setWasSuccessful(false);
                        break;
                }
            }

            // The returned code comes from the base parser, given the same status, headers and
            // JSON.
            return super.parseResponse(statusCode, headers, responseAsJson);
        }
    }
}
