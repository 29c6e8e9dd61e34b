package com.velnovel.android.da.service.engine.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.velnovel.android.da.service.engine.core.http.ServiceRequest;
import com.velnovel.android.da.service.engine.endpoints.ServerEndpoints;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.InputStream;
import java.util.Map;

/**
 * HTTP access of the engine (android-async-http): plan matcher and update requests, the report
 * upload and the Wi-Fi probe, plus the header names the backend knows.
 */
public final class ServiceHttpClient {

    public static final String authHeader = "Authorization";
    public static final String ifModifiedSinceHeader = "If-Modified-Since";
    public static final String lastModifiedHeader = "Last-Modified";
    public static final String platformHeader = "X-Platform";
    public static final String osVersionHeader = "X-OS-Version";
    public static final String containerPackageHeader = "X-Container-Package";
    public static final String containerVersionHeader = "X-Container-Version";
    public static final String sdkVersionHeader = "X-SDK-Version";
    public static final String countryIsoHeader = "X-Country-ISO";
    public static final String bucketHeader = "X-Reporting-Bucket";
    public static final String guidHeader = "X-GUID";

    /**
     * Each request runs in its own context on top of the client's: the library hands its one
     * context to every request, and two requests at once could read each other's connection from
     * it and fail ("Connection has been shut down").
     */
    static final AsyncHttpClient asyncClient = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };
    private static final SyncHttpClient syncClient = new SyncHttpClient();

    private ServiceHttpClient() {
    }

    /**
     * Sends the request in the background; the callback runs on the calling thread's Looper.
     */
    public static void enqueue(ServiceRequest request) {
        send(asyncClient, request);
    }

    /**
     * Sends the request and returns once the callback has run, on the calling thread.
     */
    public static void execute(ServiceRequest request) {
        send(syncClient, request);
    }

    private static void send(AsyncHttpClient client, ServiceRequest request) {
        client.post(request.context, ServerEndpoints.getBaseUrl(request.context) + request.path,
                toHeaders(request.headers),
                new StringEntity(request.body == null ? "{}" : request.body, ContentType.APPLICATION_JSON),
                ContentType.APPLICATION_JSON.getMimeType(),
                new ResponseHandler(request.callback, request.responseHandler, request.errorHandler));
    }

    /**
     * GET of a full URL.
     */
    public static void getRequest(Context context, String url, AsyncHttpResponseHandler handler) {
        asyncClient.get(context, url, handler);
    }

    /**
     * POST of length bytes read from stream to a full URL; the stream is closed once sent.
     */
    public static void postStream(Context context, String url, InputStream stream, long length,
                                  Map<String, String> headers, AsyncHttpResponseHandler handler) {
        asyncClient.post(context, url, toHeaders(headers),
                new InputStreamEntity(stream, length, ContentType.APPLICATION_OCTET_STREAM),
                ContentType.APPLICATION_OCTET_STREAM.getMimeType(), handler);
    }

    static Header[] toHeaders(Map<String, String> headers) {
        if (headers == null) {
            return new Header[0];
        }
        Header[] result = new Header[headers.size()];
        int i = 0;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            result[i++] = new BasicHeader(header.getKey(), header.getValue());
        }
        return result;
    }
}
