package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.dialog.ConfirmDialog;

/**
 * The host of joining a shared plan with a PIN: told of the PIN and the device name entered, and
 * of the dialogs shown on the way.
 */
public interface PinEntryListener
{
    String getPreSetPin();

    void onPinEntered(String pin);

    void onPinHelpRequested();

    void onNameEntered(String name);

    void onDisplayNameConfirmed(String displayName);

    void onDialogShown(ConfirmDialog confirmDialog);

    void onDialogConfirmed(ConfirmDialog confirmDialog);

    void onDialogDismissed(ConfirmDialog confirmDialog);
}
