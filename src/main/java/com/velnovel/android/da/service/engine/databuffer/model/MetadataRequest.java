/*
 * Gson model for a metadata request that gathers installer, app, OS, SIM, operator and guid values
 * into one object. The public no-arg constructor leaves every field unset, so the caller assigns
 * each value before the object is serialized. String fields that are never assigned stay null, and
 * the one boolean defaults to false.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public final class MetadataRequest {
    /**
     * Default Installer Package Name
     */
    @SerializedName("default_installer_package")
    public String defaultInstallerPackage;

    /**
     * OS Version
     */
    @SerializedName("os_version")
    public String osVersion;

    /**
     * App Version
     */
    @SerializedName("app_version")
    public String appVersion;

    /**
     * App Package name
     */
    @SerializedName("app_package")
    public String appPackage;

    @SerializedName("installer_package")
    public String installerPackage;

    @SerializedName("sim_mcc")
    public String simMcc;

    @SerializedName("sim_mnc")
    public String simMnc;

    @SerializedName("operator_mcc")
    public String operatorMcc;

    @SerializedName("operator_mnc")
    public String operatorMnc;

    /**
     * GUID
     */
    @SerializedName("guid")
    public String guid;

    /**
     * A primitive boolean, so when it is never set it stays false rather than null.
     */
    @SerializedName("is_installer_package_present")
    public boolean isInstallerPackagePresent;

    public MetadataRequest() {

    }

    @Override
    public final String toString() {
        // Every String value is wrapped in single quotes, so an unset field prints as 'null'. The
        // boolean is printed bare as true or false.
        return "MetadataRequest{" +
                "mDefaultInstallerPackage='" + defaultInstallerPackage + "'" +
                ", mOsVersion='" + osVersion + "'" +
                ", mAppVersion='" + appVersion + "'" +
                ", mAppPackage='" + appPackage + "'" +
                ", mInstallerPackage='" + installerPackage + "'" +
                ", mSimMcc='" + simMcc + "'" +
                ", mSimMnc='" + simMnc + "'" +
                ", mOperatorMcc='" + operatorMcc + "'" +
                ", mOperatorMnc='" + operatorMnc + "'" +
                ", mGuid='" + guid + "'" +
                ", mIsInstallerPackagePresent=" + isInstallerPackagePresent +
                '}';
    }
}
