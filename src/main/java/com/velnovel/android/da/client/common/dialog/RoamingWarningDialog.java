package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * Yes/no prompt about a shared plan while roaming. Yes is the right button and No the left.
 */
public final class RoamingWarningDialog extends ConfirmDialog
{

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The base dialog is created first, and then the title, text and buttons are set on it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        this.setTitle(this.getString(R.string.Notification_SharePlanCurrentlyRoamingHeader));
        this.setDescription(this.getString(R.string.Notification_SharePlanCurrentlyRoamingMessage));

        // Set buttons
        this.setRightButton(this.getString(R.string.Yes_CAPS));
        this.setLeftButton(this.getString(R.string.No_CAPS));

        return dialog;
    }

}
