/*
 * Handles the verify-PIN tap. In roaming-only mode, it asks the setup host to show the onboarding
 * roaming warning and stops. Otherwise it advances the shared plan state through the controller,
 * whose sharedPlanPin the PIN watcher keeps current.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.view.View;

import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;

final class SharedJoinVerifyClickListener implements View.OnClickListener
{

    final SharedJoinPlanFragment fragment;

    SharedJoinVerifyClickListener(SharedJoinPlanFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {

        if (fragment.planStateController.isRoamingOnlyMode())
        {
            fragment.setupHost.showDialog(BaseDialogFragment.create(DialogType.OnBoardingRoamingWarningDialog));
        }
        else
        {
            fragment.planStateController.advanceSharedPlanState();
        }

    }
}
