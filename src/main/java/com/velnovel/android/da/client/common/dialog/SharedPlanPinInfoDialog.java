package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.velnovel.android.da.R;

public final class SharedPlanPinInfoDialog extends ConfirmDialog
{
    /**
     * Taken from the system property, so lines end the way the platform does.
     */
    private final static String lineSeparator = System.getProperty( "line.separator" );

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        StringBuilder description = new StringBuilder();
        // Three numbered steps, then a blank line, then the PIN expiry note.
        description.append(String.format("1. %s", getString(R.string.OnBoarding_Shared_Bullet_DownloadToOtherDevices)));
        description.append(lineSeparator);
        description.append(String.format("2. %s", getString(R.string.OnBoarding_Shared_Bullet_SelectJoinSharedPlan)));
        description.append(lineSeparator);
        description.append(String.format("3. %s", getString(R.string.OnBoarding_Shared_Bullet_EnterPinAbove)));
        description.append(lineSeparator);
        description.append(lineSeparator);
        description.append(resources.getString(R.string.OnBoarding_Shared_Note_PinWillExpire));
        setDescription(description.toString());
        setRightButton(getString(R.string.OK));
        // No title; the only action is OK on the right.
        titleView.setVisibility(View.GONE);
        return dialog;
    }
}
