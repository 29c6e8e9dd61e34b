/*
 * Fetches the account balance with a GET to the balance path, signed with the hashed guid, and on
 * reply writes the four point figures and the check-in status back through the engine.
 * requestBalance only starts the call and always returns true. The result arrives later through
 * ResponseHandler, which is given the caller's callback and a BalanceResponseParser. The parser
 * reaches the store and service options through the static engine field in BaseHandler.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.databuffer.model.BalanceResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class BalanceHandler extends BaseHandler {

    public BalanceHandler(EngineDelegate engine) {
        super(engine);
    }

    public final boolean requestBalance(ServerResponseCallback serverResponseCallback) {
        final Map<String, String> headers = new HashMap<String, String>();
        // The auth header carries the signed token built from the guid, not the raw guid; the raw
        // guid travels in the path built by buildPath.
        headers.put(ServiceHttpClient.authHeader, getHashedGuid());
        DataBufferHttpClient.getWithParams(getContext(),
                buildPath("balance")
                , "{}"
                , headers
                , new ResponseHandler(serverResponseCallback, new BalanceResponseParser(), null));

        return true;
    }

    public final class BalanceResponseParser extends ResponseCodeParser
    {
        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject jsonObject) throws IllegalArgumentException {
            ServerResponseCodeEnum responseCodeEnum = ServerResponseCodeEnum.Ok;

            new StringBuilder("SuccessResponseParser. Json: ").append(jsonObject == null ? null : jsonObject.toString());

            // A null, empty or bare {} body is rejected with IllegalArgumentException before
            // anything is passed to the store, so a blank reply changes none of the balance keys.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())
                    || "{}".equals(jsonObject.toString())) {
                throw new IllegalArgumentException("Unable to parse response");
            }

            BalanceResponse response = new Gson().fromJson(jsonObject.toString(), BalanceResponse.class);
            PersistentStoreManager storeFacade = (PersistentStoreManager) engine.getStoreFacade();
            // Each integer figure is turned into a decimal string and passed to getContextByKey
            // under its own key; for example, a balance of 250 is passed as "250".
            storeFacade.getContextByKey("data_buffer_balance", Integer.toString(response.balance));
            storeFacade.getContextByKey("data_buffer_max_balance", Integer.toString(response.maxBalance));
            storeFacade.getContextByKey("data_buffer_total_balance", Integer.toString(response.totalPoints));
            storeFacade.getContextByKey("data_buffer_bonus_balance", Integer.toString(response.bonusBalance));
            // Check-in count and countdown from the same reply go to the service options, so a
            // balance fetch also refreshes the check-in status.
            engine.getServiceOptions().updateCheckInStatus(response.checkInCount, response.checkInCountdown);

            // Once the body has been consumed, the status-code result is left to
            // ResponseCodeParser.
            return super.parseResponse(statusCode, headers, jsonObject);
        }
    }
}
