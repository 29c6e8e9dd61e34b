/*
 * Writes two objects that share the same eleven keys: "defaults" is filled from
 * AppConfig.createDefaultConfig, and "overrides" from the active config returned by
 * AppConfig.getConfig. Laying them side by side shows which remote values differ from the built-in
 * ones. The top-level "isVariablesSynced" flag is a literal and is not checked against anything.
 */
package com.velnovel.android.da.client.common.report;

import android.content.Context;
import android.util.JsonWriter;

import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.common.sdk.entities.RemoteConfig;

import java.io.IOException;

public final class LeanplumReport extends BaseReport
{
    public LeanplumReport(Context context)
    {
        super(context);
    }
    
    @Override
    public final String getFileName() { return "leanplum.json"; }

    @Override
    protected final void writeContent(JsonWriter jsonWriter) throws IOException
    {
        jsonWriter.beginObject();
        // Always true; nothing here verifies a sync took place.
        jsonWriter.name("isVariablesSynced").value(true);
        // Key order and names in this block must match the "overrides" block so the two can be
        // compared key for key.
        jsonWriter.name("defaults"); jsonWriter.beginObject();
        {
            // The defaults come from a config built by AppConfig, not from the one currently in
            // use.
            RemoteConfig defaultRemoteConfig = AppConfig.createDefaultConfig();
            // Each value call picks its JsonWriter overload from the getter's type, so the JSON
            // type of every entry follows RemoteConfig's getters.
            jsonWriter.name("appsWithoutUsageAccessStyle").value(defaultRemoteConfig.getAppsWithoutUsageAccessStyle());
            jsonWriter.name("appUsageAccessSkipSecondPopup").value(defaultRemoteConfig.getAppUsageAccessSkipSecondPopup());
            jsonWriter.name("onboardingQuestionnaireExistingUserSurveyID").value(defaultRemoteConfig.getOnboardingQuestionnaireExistingUserSurveyID());
            jsonWriter.name("onboardingQuestionnaireNewUserSurveyID").value(defaultRemoteConfig.getOnboardingQuestionnaireNewUserSurveyID());
            jsonWriter.name("startSurveyButtonTextID").value(defaultRemoteConfig.getStartSurveyButtonTextID());
            jsonWriter.name("startSurveyDescriptionID").value(defaultRemoteConfig.getStartSurveyDescriptionID());
            jsonWriter.name("startSurveyTitleID").value(defaultRemoteConfig.getStartSurveyTitleID());
            // This getter is named is... where its neighbours are get..., so take care to keep the
            // pairing when adding keys.
            jsonWriter.name("suppressAutoUsageAccessPopup").value(defaultRemoteConfig.isSuppressAutoUsageAccessPopup());
            jsonWriter.name("suppressUsageAccessPrompt").value(defaultRemoteConfig.getSuppressUsageAccessPrompt());
            jsonWriter.name("usagePermissionPopupVersion").value(defaultRemoteConfig.getUsagePermissionPopupVersion());
            jsonWriter.name("usagePermissionSummaryNotificationStyle").value(defaultRemoteConfig.getUsagePermissionSummaryNotificationStyle());
        }
        jsonWriter.endObject();
        // Must list the same keys in the same order as "defaults" above.
        jsonWriter.name("overrides"); jsonWriter.beginObject();
        {
            // The config in use at report time. A null result would throw on the next line, which
            // serializeToTempFile catches, making generate return false.
            RemoteConfig activeConfig = AppConfig.getConfig();
            jsonWriter.name("appsWithoutUsageAccessStyle").value(activeConfig.getAppsWithoutUsageAccessStyle());
            jsonWriter.name("appUsageAccessSkipSecondPopup").value(activeConfig.getAppUsageAccessSkipSecondPopup());
            jsonWriter.name("onboardingQuestionnaireExistingUserSurveyID").value(activeConfig.getOnboardingQuestionnaireExistingUserSurveyID());
            jsonWriter.name("onboardingQuestionnaireNewUserSurveyID").value(activeConfig.getOnboardingQuestionnaireNewUserSurveyID());
            jsonWriter.name("startSurveyButtonTextID").value(activeConfig.getStartSurveyButtonTextID());
            jsonWriter.name("startSurveyDescriptionID").value(activeConfig.getStartSurveyDescriptionID());
            jsonWriter.name("startSurveyTitleID").value(activeConfig.getStartSurveyTitleID());
            jsonWriter.name("suppressAutoUsageAccessPopup").value(activeConfig.isSuppressAutoUsageAccessPopup());
            jsonWriter.name("suppressUsageAccessPrompt").value(activeConfig.getSuppressUsageAccessPrompt());
            jsonWriter.name("usagePermissionPopupVersion").value(activeConfig.getUsagePermissionPopupVersion());
            // Any new remote value needs a line here and in the defaults block, or the comparison
            // loses its pairing.
            jsonWriter.name("usagePermissionSummaryNotificationStyle").value(activeConfig.getUsagePermissionSummaryNotificationStyle());
        }
        jsonWriter.endObject();
        jsonWriter.endObject();
    }
}
