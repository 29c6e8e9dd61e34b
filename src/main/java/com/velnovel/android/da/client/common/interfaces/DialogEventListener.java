package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;

/**
 * An interface which a listener a Dialog listener must use.
 * 
 */
public interface DialogEventListener
{

    /**
     * Adds a listener that will be called when the dialog is dismissed.
     * 
     * @param dialogFragment
     *            The dialog that is dismissed
     */
    void addDialogListener(BaseDialogFragment dialogFragment);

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
