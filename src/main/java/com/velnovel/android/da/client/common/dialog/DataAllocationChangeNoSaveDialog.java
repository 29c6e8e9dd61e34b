/*
 * A confirm dialog asking whether to leave without saving data allocation changes, with Yes as the
 * left button and No as the right.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

public final class DataAllocationChangeNoSaveDialog extends ConfirmDialog 
{
	@Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        setTitle(getString(R.string.DataAllocation_UpdateErrorDialog_Button_Discard));
        setDescription(getString(R.string.LeaveWithoutSaving_Message));
        setLeftButton(getString(R.string.Yes_TitleCase));
        setRightButton(getString(R.string.No_TitleCase));

        return dialog;
    }
}
