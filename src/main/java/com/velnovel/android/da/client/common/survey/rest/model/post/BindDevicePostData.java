package com.velnovel.android.da.client.common.survey.rest.model.post;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for binding a device to the survey service.
 */
public class BindDevicePostData {

    @SerializedName("did")
    private String deviceID;

    private String platform;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
