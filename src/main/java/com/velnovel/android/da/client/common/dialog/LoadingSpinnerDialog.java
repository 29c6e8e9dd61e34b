/*
 * Shows a centred loading spinner on a transparent, undimmed window that an outside touch can't
 * dismiss.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.velnovel.android.da.R;

/**
 * Dialog showing a loading spinner.
 */
public final class LoadingSpinnerDialog extends BaseDialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.dialog = super.onCreateDialog(savedInstanceState);

        // A transparent window background and cleared dim flag leave only the spinner visible over
        // the screen.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Must come before setContentView, as Android requires.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.dialog.setContentView(R.layout.loading_spinner_dialog);
        this.dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        this.dialog.setCanceledOnTouchOutside(false);
        return this.dialog;
    }
}
