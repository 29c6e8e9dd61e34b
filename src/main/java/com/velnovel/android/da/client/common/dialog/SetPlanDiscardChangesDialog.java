package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.velnovel.android.da.R;

public final class SetPlanDiscardChangesDialog extends ConfirmDialog
{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setDescription(getString(R.string.LeaveWithoutSaving_Message));
        setLeftButton(getString(R.string.PlanConfigScreen_Discard_Plan_Continue));
        setRightButton(getString(R.string.PlanConfigScreen_Discard_Plan_Discard));
        // Only the description and the continue/discard buttons show, because the title view is
        // hidden.
        titleView.setVisibility(View.GONE);
        return dialog;
    }

}
