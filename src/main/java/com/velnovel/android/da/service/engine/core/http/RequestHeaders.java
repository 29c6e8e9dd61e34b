package com.velnovel.android.da.service.engine.core.http;

/**
 * Names of the request headers that plan matcher requests carry.
 */
public final class RequestHeaders {

    /** The signed guid (AppUtil.buildSignedToken). */
    public static final String AUTHORIZATION = "Authorization";

    /** The Last-Modified value of an earlier reply, to get 304 when nothing changed. */
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    private RequestHeaders() {
    }
}
