/*
 * Labels the ConfirmDialog from the superclass to send the user to location settings, with Go To
 * Settings and Cancel buttons.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 *  Dialog sending the user to the settings for location based usage.
 */
public final class LocationServicesPermissionDialog extends ConfirmDialog {

    /* public methods */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        setTitle(resources.getString(R.string.Settings_Toggle_LocationBasedUsage));
        setDescription(resources.getString(R.string.LocationServicesPermissionDescription));
        setLeftButton(resources.getString(R.string.GoToSettings));
        setRightButton(resources.getString(R.string.Cancel));

        return dialog;
    }
}
