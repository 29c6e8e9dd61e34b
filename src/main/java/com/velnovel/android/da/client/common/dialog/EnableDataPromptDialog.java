/*
 * Prompts the user to enable mobile data, labelling the left button Enable Data when AppUtil finds
 * a setter for mobile data and Settings otherwise. A static flag records whether an instance is
 * currently up.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.util.AppUtil;

/**
 * Dialog prompting the user to enable mobile data.
 */
public final class EnableDataPromptDialog extends ConfirmDialog
{
    /* private members */
    private static boolean showing = false;

    /* public methods */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		setDescription(resources.getString(R.string.EnableDataDialog_AlertMessage));

        // A null result from AppUtil selects the Settings label instead of direct enabling.
        if (AppUtil.getSetMobileDataEnabledMethod(getActivity().getApplicationContext()) != null)
        {
            setLeftButton(resources.getString(R.string.EnableDataDialog_EnableDataButton));
        }
        else
        {
            setLeftButton(resources.getString(R.string.Title_Settings_Camel));
        }

		setRightButton(resources.getString(R.string.PlanConfigScreen_Button_DismissTitle));
        showing = true;
		return dialog;
	}

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Cleared after the superclass dismissal runs.
        showing = false;
    }
}
