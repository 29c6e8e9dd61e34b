/*
 * Error-path parser for plan requests: it reports false to the optional callback, then returns
 * whatever the base ResponseCodeParser computes for the status code and body.
 */
package com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers;

import cz.msebera.android.httpclient.Header;

import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.control.BooleanCallback;

import org.json.JSONObject;

public final class PlansRequestErrorHandler extends ResponseCodeParser
{

    final PlansHandler plansHandler;

    final BooleanCallback callback;

    public PlansRequestErrorHandler(PlansHandler handler, BooleanCallback callback)
    {
        this.plansHandler = handler;
        this.callback = callback;
    }

    @Override
    public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject json) throws IllegalArgumentException
    {
        // A null callback is allowed; the base result is still returned.
        if(callback != null)
        {
            callback.onResult(false);
        }

        return super.parseResponse(statusCode, headers, json);
    }
}
