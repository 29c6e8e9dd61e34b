/*
 * Callbacks a shared plan members screen exposes: showing errors, dialogs, a device and a
 * confirmed device name; toggling progress, save, controls and the notify switch; setting the
 * step; reloading, and reporting changes.
 */
package com.velnovel.android.da.client.common.plansetup;

import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;

public interface SharedPlanMembersView
{
    void showError(String message);

    void showDialog(BaseDialogFragment dialog);

    void onDeviceNameConfirmed(String deviceName);

    void setProgressVisible(boolean visible);

    void setSaveEnabled(boolean controlsEnabled);

    void setStep(int currentStep);

    void setNotifyChecked(boolean checked);

    void setControlsEnabled(boolean enabled);

    /**
     * This is the only method returning a value. SharedPlanMembersBase gives it no body of its
     * own.
     */
    boolean isChanged();

    void onRefresh();

    void showDevice(SharedPlanDevice device);

    void reload();

}
