/*
 * Gson target for the update-check reply. A key absent from the JSON leaves its field null, which
 * UpdateHandler treats as an ignorable response.
 */
package com.velnovel.android.da.service.engine.planmatcher.requests.update.entities;

import com.google.gson.annotations.SerializedName;

public class UpdateResponse
{
    @SerializedName("latest_version_display_string")
    public String mLatestVersionDisplayString;

    @SerializedName("install_uri")
    public String mInstallUri;

    @Override
    public String toString()
    {
        return "UpdateResponse{" +
                "mLatestVersionDisplayString='" + mLatestVersionDisplayString + '\'' +
                ", mInstallUri='" + mInstallUri + '\'' +
                '}';
    }
}
