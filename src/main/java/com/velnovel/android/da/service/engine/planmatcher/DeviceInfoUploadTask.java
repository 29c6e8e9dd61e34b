/*
 * Builds a one-off device report for the plan-matcher service and posts it to the update endpoint
 * for PlanMatcherManager. The report combines values from the manager's settings store (version,
 * guid), the network monitor (SIM home network and current serving network codes) and the package
 * manager (installer and market packages). The task reads the manager's package-private fields
 * directly, so it must run after onEngineReady has set them and before run2 clears them. The
 * supplied callback gets the server outcome, or BadRequest when nothing is sent.
 */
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
        
        // The guid is read from settings once and then cached on the manager, so later uploads
        // reuse it without another store lookup; "U/A" is sent when no guid is stored.
        if (planMatcherManager.deviceGuid == null) {
            planMatcherManager.deviceGuid = planMatcherManager.settings.getStringValue("guid", "U/A");
        }
        String deviceGuid = planMatcherManager.deviceGuid;

        Gson gson = new Gson();
        UpdateRequest request = new UpdateRequest();
        request.mOsVersion = "Android OS " + Build.VERSION.RELEASE;
        request.mMdmVersion = settings.getStringValue("mdmversion", null);
        request.mMdmPackage = UpdateHandler.getContext().getPackageName();

        // The home network comes from the SIM subscriber and may be unknown; both SIM codes are
        // then sent as null instead of the task failing.
        MobileNetwork homeNetwork = networkContextMonitor.subscriber.getHomeNetwork();
        request.mSimMcc = homeNetwork == null ? null : homeNetwork.getMcc();
        request.mSimMnc = homeNetwork == null ? null : homeNetwork.getMnc();

        // The serving network is read separately and can differ from the home network; it is
        // handled the same null-tolerant way.
        MobileNetwork currentNetwork = networkContextMonitor.mobileNetwork;
        request.mOperatorMcc = currentNetwork == null ? null : currentNetwork.getMcc();
        request.mOperatorMnc = currentNetwork == null ? null : currentNetwork.getMnc();

        Context context = UpdateHandler.getContext();
        context.getPackageManager();
        String installerPackageName = AppUtil.getInstallerPackageName(context, context.getPackageName());
        request.mInstallerPackage = installerPackageName;
        // Whether the installer is still present is only checked when an installer package name
        // was found (UpdateRequest sends is_installer_package_present and default_installer_package).
        if (!TextUtils.isEmpty(installerPackageName)) {
            request.mIsInstallerPackagePresent = AppUtil.isPackageInstalled(context, installerPackageName);
        }
        request.mDefaultInstallerPackage = AppUtil.getMarketPackageName(context);
        request.mGuid = deviceGuid;

        boolean requested;
        String json = gson.toJson(request);
        if (json == null) {
            requested = false;
        } else {
            // PlanMatcherManager schedules this task on its worker thread, so the request is
            // issued from there; this request uses execute, while the other plan-matcher requests
            // use enqueue.
            ServiceHttpClient.execute(new ServiceRequest(callback, requestFactory.new UpdateResponseParser(), null)
                    .post(context, ServiceRequest.UPDATE_PATH, json, null));
            requested = true;
        }

        // Reached only when serialization produced no JSON; the callback then hears BadRequest and
        // no network call is made.
        if (!requested) {
            callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
        }
    }
}
