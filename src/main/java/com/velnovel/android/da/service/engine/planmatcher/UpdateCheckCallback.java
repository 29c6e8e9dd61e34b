/*
 * Decides, from the device info upload result, whether to announce a newer version. On Ok it
 * compares the stored current version with the latest version and raises NewVersionAvailable at
 * most once per latest version, recording that version as last promoted; every other code is
 * ignored.
 */
package com.velnovel.android.da.service.engine.planmatcher;

import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.util.VersionUtil;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.states.EventType;

final class UpdateCheckCallback implements ServerResponseCallback {
    final PlanMatcherManager planMatcherManager;
    
    UpdateCheckCallback(PlanMatcherManager planMatcherManager) {
        this.planMatcherManager = planMatcherManager;
    }
    
    @Override
    public final void onResponseCode(ServerResponseCodeEnum result) {
        if (result == ServerResponseCodeEnum.Ok) { // Success!
            String currentVersionString = planMatcherManager.settings.getStringValue("mdmversion", "");
            String latestVersionString = planMatcherManager.settings.getStringValue("latest_mdm_version_display_name", "");
            String lastPromotedVersion = planMatcherManager.settings.getStringValue("last_promoted_version", "");

            // The comparison ignores case: a last promoted "2.1" and a latest "2.1" mean the
            // notice was already shown, so it is not raised again.
            boolean alreadyPromotedVersion = lastPromotedVersion.equalsIgnoreCase(latestVersionString);

            if (!alreadyPromotedVersion && VersionUtil.isVersionNewer(latestVersionString, currentVersionString)) {
                planMatcherManager.notifier.raiseNotification(EventType.NewVersionAvailable);
                planMatcherManager.settings.getContextByKey("last_promoted_version", latestVersionString);
            }
        }
    }
}
