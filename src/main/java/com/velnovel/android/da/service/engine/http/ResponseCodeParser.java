package com.velnovel.android.da.service.engine.http;

import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Turns a server reply into a ServerResponseCodeEnum. Subclasses read the body first, and may throw
 * IllegalArgumentException for one they cannot use, then call this to map the HTTP status.
 */
public class ResponseCodeParser {

    public ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject json) throws IllegalArgumentException {
        if (statusCode >= 200 && statusCode < 300) {
            return ServerResponseCodeEnum.Ok;
        }
        switch (statusCode) {
            case 304:
                return ServerResponseCodeEnum.NotModified;
            case 400:
                return ServerResponseCodeEnum.BadRequest;
            case 403:
                return ServerResponseCodeEnum.Forbidden;
            case 404:
                return ServerResponseCodeEnum.NotFound;
            case 410:
                return ServerResponseCodeEnum.Gone;
            default:
                // Also a request that got no reply at all (status 0).
                return ServerResponseCodeEnum.Unknown;
        }
    }
}
