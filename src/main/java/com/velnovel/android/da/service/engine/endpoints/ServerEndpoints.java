package com.velnovel.android.da.service.engine.endpoints;

import android.content.Context;

import com.velnovel.android.da.R;

import java.net.URI;

/**
 * Where the app's backend is. Scheme, host and port all come from one resource value,
 * R.string.server_base_url, read through a Context by init; the fields stay null until then.
 */
public final class ServerEndpoints {

    public static final String httpsProtocol = "https";

    /** Path of the XML report upload, below the base URL. */
    public static final String xmlPostPath = "report";

    /**
     * Body the backend's root answers with (SHA-256 of "data-assistant-backend"); any other body
     * marks a Wi-Fi network public.
     */
    public static final String apiKeyHash = "a2132f3d1e729de7821034a5b41bae687ddf1356576240496de7a45000f7a843";

    /** Scheme of the base URL, e.g. "http". */
    public static String scheme;
    /** Host and port of the base URL, e.g. "127.0.0.1:18080". */
    public static String host;
    /** Host name alone, e.g. "127.0.0.1". */
    public static String hostName;
    /** Port of the base URL, -1 when the setting names none (the scheme's default). */
    public static int port = -1;
    /** Scheme of the report upload. */
    public static String secureProtocol;

    private static String baseUrl;

    private ServerEndpoints() {
    }

    /**
     * Reads the setting once; later calls keep the first value (or the one given to setBaseUrl).
     */
    public static synchronized void init(Context context) {
        if (baseUrl == null) {
            setBaseUrl(context.getString(R.string.server_base_url));
        }
    }

    /**
     * Points every endpoint at the given base URL, e.g. "http://127.0.0.1:18080".
     */
    public static synchronized void setBaseUrl(String url) {
        URI uri = URI.create(url.trim());
        scheme = uri.getScheme();
        hostName = uri.getHost();
        port = uri.getPort();
        host = port != -1 ? hostName + ":" + port : hostName;
        secureProtocol = scheme;
        baseUrl = scheme + "://" + host;
    }

    /**
     * Returns the base URL without a trailing slash, reading the setting first if needed.
     */
    public static String getBaseUrl(Context context) {
        init(context);
        return baseUrl;
    }
}
