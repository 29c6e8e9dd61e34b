/*
 * A confirm dialog shown when saving a data allocation fails, offering Retry on the left and
 * Discard on the right.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class DataAllocationDialog extends ConfirmDialog 
{
	@Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        setTitle(getString(R.string.Notification_Error_Oops));
        setDescription(getString(R.string.SharedPlan_Error_SaveFailed));
        setLeftButton(getString(R.string.Retry));
        setRightButton(getString(R.string.DataAllocation_UpdateErrorDialog_Button_Discard));

        return dialog;
    }
}
