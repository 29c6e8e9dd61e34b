/*
 * Handles the update-check response. A null, empty or "{}" body throws IllegalArgumentException.
 * Otherwise the body is parsed into an UpdateResponse. Only when both the version string and
 * install URI are non-empty are they passed to the store's getContextByKey under two keys. A
 * partial response is logged as a warning and still returns the base parser's result.
 */
package com.velnovel.android.da.service.engine.planmatcher.requests.update.handlers;

import cz.msebera.android.httpclient.Header;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.control.EngineHost;
import com.velnovel.android.da.service.engine.planmatcher.BaseRequest;
import com.velnovel.android.da.service.engine.planmatcher.requests.update.entities.UpdateResponse;

import org.json.JSONObject;

public final class UpdateHandler extends BaseRequest
{

    public UpdateHandler(EngineHost engine)
    {
        super(engine);
    }

    /**
     * Inner class; create it from an UpdateHandler instance.
     */
    public final class UpdateResponseParser extends ResponseCodeParser
    {

        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject json) throws IllegalArgumentException
        {
            new StringBuilder("SuccessCheckForUpdateResponseParser. Json: ").append(json == null ? null : json.toString());
            // The body is computed once so the emptiness checks below need no second null test.
            String response = json == null ? null : json.toString();

            if (json == null || TextUtils.isEmpty(response) || "{}".equals(response))
            {
                throw new IllegalArgumentException("Unable to parse Update response");
            }

            Gson updateResponseGson = new Gson();
            UpdateResponse updateResponse = updateResponseGson.fromJson(json.toString(), UpdateResponse.class);
            final String version = updateResponse.mLatestVersionDisplayString;
            final String installUri = updateResponse.mInstallUri;

            // A reply missing either field is not treated as an error: the same base result code
            // is returned and nothing is passed to the store.
            if (TextUtils.isEmpty(version) || TextUtils.isEmpty(installUri))
            {
                Logger.warn("UpdateHandler", "Ignore this update response due to missing fields. response: " + updateResponse);
                return super.parseResponse(statusCode, headers, json);
            }

            StoreFacade store = engine.getStoreFacade();
            // Both values are passed together; this method hands the store both or neither.
            store.getContextByKey("latest_mdm_version_display_name", version);
            store.getContextByKey("latest_mdm_install_uri", installUri);

            return super.parseResponse(statusCode, headers, json);
        }

    }

}
