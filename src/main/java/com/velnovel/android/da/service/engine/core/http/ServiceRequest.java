package com.velnovel.android.da.service.engine.core.http;

import android.content.Context;

import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;

import java.util.Map;

/**
 * One plan matcher or update request: a JSON body posted to a path below the backend's base URL,
 * the parser for a 2xx reply, an optional parser for any other reply, and the callback that gets
 * the resulting code. Sent by ServiceHttpClient.enqueue (asynchronous) or execute (blocking).
 */
public class ServiceRequest {

    /** Plan ids for a country and region; PlansRequest in, PlansResponse out. */
    public static final String PLANS_PATH = "/planmatcher/plans";
    /** Plans by id; PlanDetailsRequest in, an object of plan id to plan out. */
    public static final String PLAN_DETAILS_PATH = "/planmatcher/plan_details";
    /** Regions of a country; RegionsRequest in, RegionsResponse out. */
    public static final String REGIONS_PATH = "/planmatcher/regions";
    /** Device information; UpdateRequest in, UpdateResponse (latest version) out. */
    public static final String UPDATE_PATH = "/planmatcher/update";

    public final ServerResponseCallback callback;
    public final ResponseCodeParser responseHandler;
    public final ResponseCodeParser errorHandler;

    public Context context;
    public String path;
    public String body;
    public Map<String, String> headers;

    public ServiceRequest(ServerResponseCallback callback, ResponseCodeParser responseHandler, ResponseCodeParser errorHandler) {
        this.callback = callback;
        this.responseHandler = responseHandler;
        this.errorHandler = errorHandler;
    }

    /**
     * Sets what is posted: the JSON body to path, with the given headers (may be null).
     */
    public final ServiceRequest post(Context context, String path, String body, Map<String, String> headers) {
        this.context = context;
        this.path = path;
        this.body = body;
        this.headers = headers;
        return this;
    }
}
