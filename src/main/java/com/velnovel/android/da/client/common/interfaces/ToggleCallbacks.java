package com.velnovel.android.da.client.common.interfaces;

/**
 * Sets one enabled flag and reports a tap on the track-without-plan button.
 */
public interface ToggleCallbacks
{
    void onTrackWithoutPlanClicked();

    void setEnabled(boolean isEnabled);
}
