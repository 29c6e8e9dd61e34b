/*
 * Builds a phone-number registration request, posts it as JSON to the "registration" path with the
 * hashed guid in the auth header, and turns the server's answer into a registration state on the
 * caller's DataBufferRegistrationResponse. register fills the request and hands
 * DataBufferHttpClient a ResponseHandler that wraps the callback and a RegistrationResponseParser.
 * The parser writes into the same response object the callback carries, so the caller reads the
 * result there. Each parsed answer also replaces the locally stored completed surveys with the ids
 * the server returns.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.j256.ormlite.table.TableUtils;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;
import com.velnovel.android.da.service.engine.databuffer.model.RegisterRequest;
import com.velnovel.android.da.service.engine.databuffer.model.RegisterResponse;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles HTTP(s) Registration requests.
 *
 */
public final class RegistrationHandler extends BaseHandler {

    public RegistrationHandler(EngineDelegate engine) {
        super(engine);
    }


    /**
     * Sends a registration request.
     * @return true if the request was issued, false otherwise.
     */
    public final boolean register(String mdn, CarrierEnum carrier, String verificationCode, boolean forceTransfer,
                                  ResponseCallback callback) {
        // Stays false unless the post is handed to DataBufferHttpClient, so the caller gets false
        // when callback.response is not a DataBufferRegistrationResponse.
        boolean requestSent = false;

        // Create a JSON object from the supplied parameters.
        Gson gson = new Gson();
        RegisterRequest registerRequest = new RegisterRequest();
        registerRequest.phoneNumber = mdn;
        // Map the carrier to the server's carrier id.
        int carrierId;
        // The three carriers in the switch map to fixed server ids; any other CarrierEnum value is
        // sent as 0.
        switch (carrier) {
            case ChinaMobile:
                carrierId = 103;
                break;
            case ChinaUnicom:
                carrierId = 101;
                break;
            case ChinaTelecom:
                carrierId = 102;
                break;
            default:
                carrierId = 0;
                break;
        }
        registerRequest.carrier = carrierId;
        registerRequest.verificationCode = verificationCode;
        registerRequest.forceTransfer = forceTransfer;
        String json = gson.toJson(registerRequest);

        if (json != null) {
            // The parser needs this exact response type to write into, so the type is checked
            // before any request goes out. A null callback makes this line throw.
            if (callback.response instanceof DataBufferRegistrationResponse) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put(ServiceHttpClient.authHeader, getHashedGuid());
                String completeUri = buildPath("registration");
                ResponseHandler responseHandler = new ResponseHandler(callback,
                        new RegistrationResponseParser((DataBufferRegistrationResponse)callback.response), null);
                // requestSent only says the post was handed off, not what the server answered; the
                // answer arrives through the ResponseHandler.
                DataBufferHttpClient.postJson(getContext(), completeUri, json, extraHeaders, responseHandler);
                requestSent = true;
            } else {
                Logger.error("StoreHandler", "serverResponseCallback should contain DataBufferRegistrationResponse object");
            }
        }

        return requestSent;
    }

    public final class RegistrationResponseParser extends ResponseCodeParser {

        /**
         * The caller's own response object. setMessage and setRegistrationState write into it, so
         * results reach the caller through the callback it came from.
         */
        private DataBufferRegistrationResponse response;

        public RegistrationResponseParser(DataBufferRegistrationResponse registrationResponse) {
            response = registrationResponse;
        }

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject responseAsJson)
                throws IllegalArgumentException {

            new StringBuilder()
                    .append("SuccessRegisterResponseParser. Json: ")
                    .append(responseAsJson == null ? null : responseAsJson.toString());

            // A null, empty or "{}" body throws before the response object is touched, so its
            // message and state stay as they were.
            if (responseAsJson == null || TextUtils.isEmpty(responseAsJson.toString())
                    || "{}".equals(responseAsJson.toString())) {
                throw new IllegalArgumentException("Unable to parse register response");
            } else {
                Gson gson = new Gson();
                RegisterResponse registerResponse = gson.fromJson(responseAsJson.toString(), RegisterResponse.class);
                // The message is copied before the status is examined, so it is set even when the
                // status code is unknown.
                response.setMessage(registerResponse.message);
                // Handle the various conditions/expected responses.
                switch (registerResponse.status) {
                    // Status 200 gives state 4, 1011 and 1014 both give state 2. A code not listed
                    // here is only logged, and the response keeps its previous registration state.
                    case 200:
                        response.setRegistrationState(4);
                        break;
                    case 1011:
                    case 1014:
                        response.setRegistrationState(2);
                        break;
                    case 1012:
                        response.setRegistrationState(6);
                        break;
                    case 1013:
                        response.setRegistrationState(7);
                        break;
                    default:
                        Logger.error("StoreHandler", "Unknown response code: " + registerResponse.status);
                        break;
                }

                // Refresh the completed surveys, if any.
                PersistentStoreManager dataHandler = (PersistentStoreManager)engine.getStoreFacade();
                try {
                    // Every stored completed survey is wiped before the server's list is written,
                    // so after a successful wipe the table holds only ids from this answer. A
                    // failed wipe is logged and the loop below still runs.
                    TableUtils.clearTable(dataHandler.databaseHelper.getConnectionSource(), CompletedSurvey.class);
                } catch (Exception e) {
                    Logger.error("PersistentStoreManager",
                            Logger.format("<--> wipeCompletedSurveys(error [%s])", new Object[]{e.getMessage()}));
                }
                // A null or empty id list leaves the table empty after the wipe.
                if (registerResponse.completedSurveyIds != null && !registerResponse.completedSurveyIds.isEmpty()) {
                    for (Integer surveyId : registerResponse.completedSurveyIds) {
                        // An id is saved only when hasCompletedSurvey reports it absent, stamped
                        // with the current time in milliseconds.
                        if (!dataHandler.hasCompletedSurvey(surveyId.intValue())) {
                            CompletedSurvey completedSurvey = new CompletedSurvey();
                            completedSurvey.setSurveyId(surveyId);
                            completedSurvey.setTimestamp(System.currentTimeMillis());
                            dataHandler.saveCompletedSurvey(completedSurvey);
                        }
                    }
                }
            }

            // The code handed back to the ResponseHandler comes from the base parser, given the
            // same status, headers and JSON.
            return super.parseResponse(statusCode, headers, responseAsJson);
        }
    }

}
