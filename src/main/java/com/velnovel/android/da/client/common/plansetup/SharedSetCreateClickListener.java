/*
 * Handles the create-plan tap. In roaming-only mode, it shows the onboarding roaming warning
 * through the fragment's own fragment manager, tagged "roaming", and stops. Otherwise it calls
 * attemptCreatePlan. The cast requires create to return a RoamingWarningDialog for that type.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.view.View;

import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.RoamingWarningDialog;

final class SharedSetCreateClickListener implements View.OnClickListener
{
    final SharedSetPlanFragment fragment;

    SharedSetCreateClickListener(SharedSetPlanFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {


        if (fragment.planStateController.isRoamingOnlyMode())
        {
            ((RoamingWarningDialog) BaseDialogFragment.create(DialogType.OnBoardingRoamingWarningDialog))
                    .show(fragment.getFragmentManager().beginTransaction(), "roaming");
        }
        else
        {
            fragment.attemptCreatePlan();
        }
    }

}
