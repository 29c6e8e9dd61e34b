/*
 * Handles a tap on the join button: it disables that button, then has the setup host show a
 * device-name dialog prefilled with the controller's current device name.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.view.View;

import com.velnovel.android.da.client.common.dialog.DeviceNameDialog;

final class SharedJoinClickListener implements View.OnClickListener
{
    final SharedJoinPlanFragment fragment;

    SharedJoinClickListener(SharedJoinPlanFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {

        fragment.setJoinButtonEnabled(false);
        fragment.setupHost.showDialog(DeviceNameDialog.newInstance(fragment.planStateController.deviceName));
    }
}
