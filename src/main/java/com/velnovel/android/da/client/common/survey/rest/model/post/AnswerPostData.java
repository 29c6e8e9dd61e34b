/*
 * Request body for submitting survey answers, which Gson turns into JSON. sID and deviceID are
 * sent under the keys sid and did, and the other fields use their own names as keys. Unset string
 * or list fields are left out of the JSON, because the Gson setup in SurveyApiClient does not turn
 * on null serialization. SurveyApiService.postAnswers sends this body to POST /survey.
 */
package com.velnovel.android.da.client.common.survey.rest.model.post;

import com.google.gson.annotations.SerializedName;
import com.velnovel.android.da.client.common.survey.model.Answer;

public class AnswerPostData {

    /**
     * A primitive int, so an unset id is sent as 0, not left out.
     */
    @SerializedName("sid")
    private int sID;
    @SerializedName("did")
    private String deviceID;

    private Answer.AnswerList answers;

    private String language;

    private String region;

    private String sdkBundleId;

    private String sdkPublisherId;

    public int getsID() {
        return sID;
    }

    public void setsID(int sID) {
        this.sID = sID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public Answer.AnswerList getAnswers() {
        return answers;
    }

    public void setAnswers(Answer.AnswerList answers) {
        this.answers = answers;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSdkBundleId() {
        return sdkBundleId;
    }

    public void setSdkBundleId(String sdkBundleId) {
        this.sdkBundleId = sdkBundleId;
    }

    public String getSdkPublisherId() {
        return sdkPublisherId;
    }

    public void setSdkPublisherId(String sdkPublisherId) {
        this.sdkPublisherId = sdkPublisherId;
    }
}
