package com.velnovel.android.da.service.engine.http;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.velnovel.android.da.service.engine.endpoints.ServerEndpoints;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Requests of the data buffer API, sent to a path below the backend's base URL, e.g.
 * "/2017-03-17/balance/&lt;guid&gt;".
 */
public final class DataBufferHttpClient {

    private DataBufferHttpClient() {
    }

    /**
     * GET; each member of the JSON object params goes into the query string ("{}" adds none).
     */
    public static void getWithParams(Context context, String path, String params, Map<String, String> headers,
                                     ResponseHandler handler) {
        RequestParams query = new RequestParams();
        try {
            JSONObject json = new JSONObject(params);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("params must be a JSON object: " + params, e);
        }
        ServiceHttpClient.asyncClient.get(context, ServerEndpoints.getBaseUrl(context) + path,
                ServiceHttpClient.toHeaders(headers), query, handler);
    }

    /**
     * POST of a JSON body.
     */
    public static void postJson(Context context, String path, String json, Map<String, String> headers,
                                ResponseHandler handler) {
        ServiceHttpClient.asyncClient.post(context, ServerEndpoints.getBaseUrl(context) + path,
                ServiceHttpClient.toHeaders(headers), new StringEntity(json, ContentType.APPLICATION_JSON),
                ContentType.APPLICATION_JSON.getMimeType(), handler);
    }
}
