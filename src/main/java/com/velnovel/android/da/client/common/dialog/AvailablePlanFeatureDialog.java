package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.da.R;

/**
 * A simple Dialog class that shows an available plan feature.
 */
public final class AvailablePlanFeatureDialog extends ConfirmDialog
{
    /*************** Statics **************/
    private static final String ARG_TITLE_ID = "argument.title.resource";
    private static final String ARG_BODY_ID  = "argument.body.resource";

    /**
     * For us to traffic the titles/messages by ids rather than passing strings in directly. This
     * allows us to get the strings based on local.
     */
    public static AvailablePlanFeatureDialog newInstance(int pTitleId, int pBodyId)
    {
        // Titles and bodies travel as resource ids, so the text is looked up in the current locale
        // each time the dialog is built.
        AvailablePlanFeatureDialog sharePlansDialog = (AvailablePlanFeatureDialog)BaseDialogFragment
                .createWithOrientation(DialogType.AvailablePlanFeatureDialog, 1, null);
        Bundle bundle = sharePlansDialog.getArguments();
        bundle.putInt(ARG_TITLE_ID, pTitleId);
        bundle.putInt(ARG_BODY_ID, pBodyId);
        sharePlansDialog.setArguments(bundle);

        return sharePlansDialog;
    }

    /*************** Member Variables **************/
    /** The header/title to display on this Dialog */
    private String title;

    /** The body of the message to display */
    private String body;

    /************ Fragment Lifecycle ***************/
    /** {@inheritDoc} */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Missing keys read as 0, which is not a valid string resource id, so getString would
        // throw.
        Bundle args = this.getArguments();

        title = getString(args.getInt(ARG_TITLE_ID));
        body = getString(args.getInt(ARG_BODY_ID));
        
        setTitle(title);
        setDescription(body);
        setLeftButton(getString(R.string.OK));
        
        return dialog;
    }
}
