package com.velnovel.android.da.service.engine.planmatcher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.core.http.ServiceRequest;
import com.velnovel.android.da.service.engine.planmatcher.requests.update.handlers.UpdateHandler;
import com.velnovel.android.da.service.engine.planmatcher.requests.update.entities.UpdateRequest;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;

/**
 * Builds the device and app update request from the current network context and sends it with the
 * given callback.
 */
final class DeviceInfoUploadTask implements Runnable {
    final PlanMatcherManager planMatcherManager;
    final ServerResponseCallback callback;
    
    DeviceInfoUploadTask(PlanMatcherManager planMatcherManager, ServerResponseCallback callback) {
        this.planMatcherManager = planMatcherManager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final UpdateHandler requestFactory = planMatcherManager.requestFactory;
        final StoreFacade settings = planMatcherManager.settings;
        final NetworkContextMonitor networkContextMonitor = planMatcherManager.networkContextMonitor;
        
        // The guid is read once and cached on the manager. "U/A" is used when none is stored.
        if (planMatcherManager.deviceGuid == null) {
            planMatcherManager.deviceGuid = planMatcherManager.settings.getStringValue("guid", "U/A");
        }
        String deviceGuid = planMatcherManager.deviceGuid;

        Gson gson = new Gson();
        UpdateRequest request = new UpdateRequest();
        request.osVersion = "Android OS " + Build.VERSION.RELEASE;
        request.appVersion = settings.getStringValue("mdmversion", null);
        request.packageName = UpdateHandler.getContext().getPackageName();

        // Assumes the monitor's subscriber is set. MCC and MNC are null when the home or current
        // network is unknown.
        MobileNetwork homeNetwork = networkContextMonitor.subscriber.getHomeNetwork();
        request.homeMcc = homeNetwork == null ? null : homeNetwork.getMcc();
        request.homeMnc = homeNetwork == null ? null : homeNetwork.getMnc();

        MobileNetwork currentNetwork = networkContextMonitor.currentNetwork;
        request.currentMcc = currentNetwork == null ? null : currentNetwork.getMcc();
        request.currentMnc = currentNetwork == null ? null : currentNetwork.getMnc();

        Context context = UpdateHandler.getContext();
        context.getPackageManager();
        String installerPackageName = AppUtil.getInstallerPackageName(context, context.getPackageName());
        request.installerPackageName = installerPackageName;
        // The installer version is only looked up when an installer package name was found.
        if (!TextUtils.isEmpty(installerPackageName)) {
            request.installerVersion = AppUtil.getPackageVersion(context, installerPackageName);
        }
        request.deviceId = AppUtil.getDeviceId(context);
        request.guid = deviceGuid;

        boolean requested;
        if (gson.toJson(request) == null) {
            requested = false;
        } else {
            ServiceHttpClient.execute(new ServiceRequest(callback, requestFactory.new UpdateResponseHandler(), null));
            requested = true;
        }

        if (!requested) {
            callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
        }
    }
}
