package com.velnovel.android.da.service.engine.http;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Hands a reply to its parser and the resulting code to the callback. A reply with a 2xx status
 * goes to the success parser; any other goes to the error parser, or, without one, is mapped from
 * its status alone. Callbacks run on the thread that created the handler when it has a Looper.
 */
public class ResponseHandler extends AsyncHttpResponseHandler {

    private final ServerResponseCallback callback;
    private final ResponseCodeParser successParser;
    private final ResponseCodeParser errorParser;

    public ResponseHandler(ServerResponseCallback callback, ResponseCodeParser successParser, ResponseCodeParser errorParser) {
        this.callback = callback;
        this.successParser = successParser;
        this.errorParser = errorParser;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        deliver(successParser, statusCode, headers, responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        deliver(errorParser != null ? errorParser : new ResponseCodeParser(), statusCode, headers, responseBody);
    }

    private void deliver(ResponseCodeParser parser, int statusCode, Header[] headers, byte[] responseBody) {
        ServerResponseCodeEnum code;
        try {
            code = parser.parseResponse(statusCode, headers != null ? headers : new Header[0], toJson(responseBody));
        } catch (RuntimeException e) {
            // An unusable body (empty, "{}", not the expected JSON) gives Unknown.
            Logger.error("ResponseHandler", "Could not parse the response to status " + statusCode + ": " + e.getMessage());
            code = ServerResponseCodeEnum.Unknown;
        }
        if (callback != null) {
            callback.onResponseCode(code);
        }
    }

    /**
     * Returns the body as a JSON object, or null when it is empty or not a JSON object.
     */
    private static JSONObject toJson(byte[] responseBody) {
        if (responseBody == null || responseBody.length == 0) {
            return null;
        }
        try {
            return new JSONObject(new String(responseBody, "UTF-8"));
        } catch (JSONException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
