/*
 * Reports device and app details to the server and stores the version and update settings it
 * answers with. sendMetadata gathers the OS release, the app version from the store, the package
 * name, SIM home network and current mobile network codes, installer information and the guid into
 * a MetadataRequest. It posts that as JSON with the signed guid header and hands a
 * MetadataResponseParser to ResponseHandler. The parser writes five string settings through
 * storeSetting, which turns null into an empty string.
 */
package com.velnovel.android.da.service.engine.c.c.handlers;

import cz.msebera.android.httpclient.Header;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.http.DataBufferHttpClient;
import com.velnovel.android.da.service.engine.http.ResponseCodeParser;
import com.velnovel.android.da.service.engine.http.ResponseHandler;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.databuffer.model.MetadataRequest;
import com.velnovel.android.da.service.engine.databuffer.model.MetadataResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MetadataHandler extends BaseHandler {

    public MetadataHandler(EngineDelegate engine) {
        super(engine);
    }

    /**
     * Always returns true. The network monitor and its subscriber must be non-null, while either
     * network may be null and then yields null codes.
     */
    public final boolean sendMetadata(ServerResponseCallback serverResponseCallback, NetworkContextMonitor networkContextMonitor) {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put(ServiceHttpClient.authHeader, getHashedGuid());
        PersistentStoreManager storeFacade = (PersistentStoreManager) engine.getStoreFacade();
        Gson gson = new Gson();
        MetadataRequest metadataRequest = new MetadataRequest();
        metadataRequest.osVersion = "Android OS " + Build.VERSION.RELEASE;
        // The default is null, so an absent mdmversion key gives a null appVersion, and Gson
        // leaves null fields out of the JSON by default.
        metadataRequest.appVersion = storeFacade.getStringValue("mdmversion", null);
        metadataRequest.appPackage = getContext().getPackageName();
        MobileNetwork homeNetwork = networkContextMonitor.subscriber.getHomeNetwork();
        // The SIM codes come from the subscriber's home network and the operator codes from the
        // current mobile network; the two can differ, for example when roaming.
        metadataRequest.simMcc = homeNetwork == null ? null : homeNetwork.getMcc();
        metadataRequest.simMnc = homeNetwork == null ? null : homeNetwork.getMnc();
        MobileNetwork currentSubscriberNetwork = networkContextMonitor.mobileNetwork;
        metadataRequest.operatorMcc = currentSubscriberNetwork == null ? null : currentSubscriberNetwork.getMcc();
        metadataRequest.operatorMnc = currentSubscriberNetwork == null ? null : currentSubscriberNetwork.getMnc();
        metadataRequest.installerPackage = AppUtil.getInstallerPackageName(getContext(), getContext().getPackageName());
        // The presence check runs only when an installer name was found; otherwise
        // isInstallerPackagePresent keeps its default.
        if(!TextUtils.isEmpty(metadataRequest.installerPackage)) {
            metadataRequest.isInstallerPackagePresent = AppUtil.isPackageInstalled(getContext(), metadataRequest.installerPackage);
        }
        // defaultInstallerPackage is filled from AppUtil.getMarketPackageName whatever the
        // installer lookup returned.
        metadataRequest.defaultInstallerPackage = AppUtil.getMarketPackageName(getContext());
        metadataRequest.guid = getGuid();
        DataBufferHttpClient.postJson(getContext()
                , buildPath("metadata")
                , gson.toJson(metadataRequest)
                , headers
                , new ResponseHandler(serverResponseCallback, new MetadataResponseParser(), null));

        return true;
    }

    public final class MetadataResponseParser extends ResponseCodeParser {
        @Override
        public final ServerResponseCodeEnum parseResponse(int statusCode, Header[] headers, JSONObject jsonObject) throws IllegalArgumentException {
            ServerResponseCodeEnum responseCodeEnum = ServerResponseCodeEnum.Ok;
            new StringBuilder("SuccessResponseParser. Json: ").append(jsonObject == null ? null : jsonObject.toString());

            // A null, empty or {} body throws, and none of the five settings are written.
            if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString())
                    || "{}".equals(jsonObject.toString())) {
                throw new IllegalArgumentException("Unable to parse response");
            }

            MetadataResponse response = new Gson().fromJson(jsonObject.toString(), MetadataResponse.class);
            PersistentStoreManager storeFacade = (PersistentStoreManager) engine.getStoreFacade();
            // All five keys are written on each accepted reply; a field missing from the JSON is
            // null after Gson and is passed on as an empty string rather than skipped.
            storeSetting(storeFacade, "latest_mdm_install_uri", response.appStoreLink);
            storeSetting(storeFacade, "app_minimal_version", response.minAppVersion);
            storeSetting(storeFacade, "app_minimal_version_update_message", response.minAppUpdateMessage);
            storeSetting(storeFacade, "minimal_app_version_forced", response.minAppForced);
            storeSetting(storeFacade, "minimal_app_version_forced_update_message", response.minAppForcedUpdateMessage);

            return super.parseResponse(statusCode, headers, jsonObject);
        }
    }

    /**
     * Null is mapped to "", so getContextByKey never receives null from here.
     */
    static void storeSetting(PersistentStoreManager storeFacade, String key, String value) {
        storeFacade.getContextByKey(key, value == null ? "" : value);
    }
}
