/*
 * Turns an ArgumentDialog into a generic error message with a single OK button.
 */
package com.velnovel.android.da.client.common.dialog;

import com.velnovel.android.da.R;

public final class ErrorDialog extends ArgumentDialog
{
    /* public methods */
    @Override
    public void configureDialog()
    {
        super.configureDialog();

        // Resets first so nothing from an earlier configuration remains, then clears the subtitle.
        resetViews();
        setTitle(getString(R.string.Error));
        setSubtitle((CharSequence) null);
        setDescription(getString(R.string.Error_Generic_Text));
        setLeftButton(getResources().getString(R.string.OK), true);
    }
}
