/*
 * Request body for an update check. Gson serializes each public field under the snake_case name in
 * its SerializedName annotation, and toString lists all eleven fields for logging.
 */
package com.velnovel.android.da.service.engine.planmatcher.requests.update.entities;

import com.google.gson.annotations.SerializedName;

public final class UpdateRequest
{
    @SerializedName("default_installer_package")
    public String mDefaultInstallerPackage;

    @SerializedName("os_version")
    public String mOsVersion;

    @SerializedName("mdm_version")
    public String mMdmVersion;

    @SerializedName("mdm_package")
    public String mMdmPackage;

    @SerializedName("installer_package")
    public String mInstallerPackage;

    @SerializedName("sim_mcc")
    public String mSimMcc;

    @SerializedName("sim_mnc")
    public String mSimMnc;

    @SerializedName("operator_mcc")
    public String mOperatorMcc;

    @SerializedName("operator_mnc")
    public String mOperatorMnc;

    @SerializedName("guid")
    public String mGuid;

    /**
     * As a primitive, this is always serialized and defaults to false. With Gson's default
     * settings, null String fields are left out of the JSON.
     */
    @SerializedName("is_installer_package_present")
    public boolean mIsInstallerPackagePresent;

    /**
     * Uses the Java field names, not the JSON names, and prints null fields as 'null'.
     */
    @Override
    public final String toString()
    {
        return "UpdateRequest{" +
                "mDefaultInstallerPackage='" + mDefaultInstallerPackage + '\'' +
                ", mOsVersion='" + mOsVersion + '\'' +
                ", mMdmVersion='" + mMdmVersion + '\'' +
                ", mMdmPackage='" + mMdmPackage + '\'' +
                ", mInstallerPackage='" + mInstallerPackage + '\'' +
                ", mSimMcc='" + mSimMcc + '\'' +
                ", mSimMnc='" + mSimMnc + '\'' +
                ", mOperatorMcc='" + mOperatorMcc + '\'' +
                ", mOperatorMnc='" + mOperatorMnc + '\'' +
                ", mGuid='" + mGuid + '\'' +
                ", mIsInstallerPackagePresent=" + mIsInstallerPackagePresent +
                '}';
    }
}
