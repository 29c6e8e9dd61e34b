/*
 * Labels the ConfirmDialog built by the superclass to ask for location permission. The left button
 * is Enable Permission and the right button is OK.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * Dialog asking for location permission.
 */
public final class LocationPermissionEnableDialog extends ConfirmDialog
{
    /* public methods */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Title and description come from the fragment's getString, and the button labels from the
        // resources field.
        setTitle(getString(R.string.Settings_Toggle_LocationBasedUsage));
        setDescription(getString(R.string.LocationServicesPermissionDescription));
        setLeftButton(this.resources.getString(R.string.Enable_Permission));
        setRightButton(this.resources.getString(R.string.OK));

        return dialog;
    }
}
