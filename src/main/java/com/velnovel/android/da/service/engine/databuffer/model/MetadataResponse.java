/*
 * Gson model for a metadata reply that holds minimum-version data, update messages and a store
 * link. All five fields are Strings, so any key missing from the JSON leaves its field null.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public class MetadataResponse {
    public MetadataResponse() {

    }

    @SerializedName("min_app")
    public String minAppVersion;
    @SerializedName("min_app_update_message")
    public String minAppUpdateMessage;
    @SerializedName("app_store_link")
    public String appStoreLink;
    /**
     * Declared as a String even though the name reads like a flag. Any code that reads it has to
     * interpret the text itself.
     */
    @SerializedName("min_app_forced")
    public String minAppForced ;
    @SerializedName("min_app_forced_update_message")
    public String minAppForcedUpdateMessage;

    @Override
    public String toString() {
        // Parts are joined with no separators, and a null field prints as null.
        return "MetadataResponse{" +
                "mMinimalAppVersion = " + minAppVersion +
                "mMinimalAppVersionUpdateMessage = " + minAppUpdateMessage +
                "mAppStoreLink = " + appStoreLink +
                "mMinimalAppVersionForced = " + minAppForced +
                "mMinimalAppVersionForcedUpdateMessage = " + minAppForcedUpdateMessage +
                '}';
    }
}
