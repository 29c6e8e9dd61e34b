package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;

/**
 * An interface which a listener a Dialog listener must use.
 * 
 */
public interface DialogEventListener
{

    /**
     * Called when the dialog is dismissed, whichever way it closed.
     * 
     * @param dialogFragment
     *            The dialog that is dismissed
     */
    void onDialogClosed(BaseDialogFragment dialogFragment);

    /**
     * Removes a listener that was previously added to the dialog.
     * 
     * @param dialogFragment
     *            The dialog that is dismissed
     */
    void removeDialogListener(BaseDialogFragment dialogFragment);

    /**
     * Notifies all listeners of the dialog dismissal.
     * 
     * @param dialogFragment
     *            The dialog that is dismissed
     */
    void notifyDialogDismissed(BaseDialogFragment dialogFragment);

}
