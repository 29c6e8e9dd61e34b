package com.velnovel.android.da.client.common.interfaces;

/**
 * Sets whether the terms of use are accepted and reports a tap on the track-without-plan button.
 */
public interface ToggleCallbacks
{
    void onTrackWithoutPlanClicked();

    void setTermsAccepted(boolean isAccepted);
}
