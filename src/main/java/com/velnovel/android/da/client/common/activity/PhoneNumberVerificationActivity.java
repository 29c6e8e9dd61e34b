/*
 * Runs phone number verification for the data buffer service inside a PhoneVerificationFragment.
 * The fragment is added on the first engine connection. On later connections it is refreshed, and
 * loading is shown again if a registration request is still running. The two submit methods put
 * the fragment into loading and send a request to the async service.
 * onDataBufferRegistrationResponse maps the returned registration state to a fragment step and
 * status text, then clears loading. The accessors read the stored number, carrier and verified
 * flag from engine preferences, and the dialog callbacks resubmit the code or return to step 2.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.fragments.PhoneVerificationFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.interfaces.CarrierCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.implementation.Callback;

public class PhoneNumberVerificationActivity extends DrawerActivity implements CarrierCallbacks {
    private PhoneVerificationFragment verificationFragment;
    /**
     * These are static because the constructor passes them to super(), and instance fields cannot
     * be read before the base constructor returns.
     */
    private static boolean drawerEnabled = true;
    private static boolean backEnabled = false;
    private static boolean toolbarEnabled = true;

    public PhoneNumberVerificationActivity() {
        super(0, PhoneNumberVerificationActivity.drawerEnabled, PhoneNumberVerificationActivity.backEnabled, R.layout.phone_layout_empty, PhoneNumberVerificationActivity.toolbarEnabled);
        this.hasDrawer = false;
        this.alarmDialogAllowed = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default transition is replaced with a slide out to the bottom; closeScreen also
        // leaves through here.
        this.overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.trackPageStart(this, Screen.PhoneNumberRegistration);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.PhoneNumberRegistration);
    }

    @Override
    public final void onConnectedToEngine() {
        super.onConnectedToEngine();
        // Only the first connection adds the fragment; reconnections keep the existing one and
        // sync its step and loading state.
        if (this.verificationFragment == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, (verificationFragment = new PhoneVerificationFragment())).commit();
        }
        else {
            this.verificationFragment.refreshStep();
            if (this.syncIsDataBufferRegistrationRequestRunning()) {
                this.verificationFragment.setLoading(true, null);
            }
        }
    }

    @Override
    protected final int getToolbarLayoutId() {
        return 0;
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onDataBufferRegistrationResponse(final DataBufferRegistrationResponse dataBufferRegistrationResponse) {
        super.onDataBufferRegistrationResponse(dataBufferRegistrationResponse);
        // Only verification and register responses change the step or text; any other type only
        // reaches the loading reset below.
        switch (dataBufferRegistrationResponse.getRequestType()) {
            case VerificationRequest:
            case RegisterRequest: {
                if (!dataBufferRegistrationResponse.getWasSuccessful()) {
                    this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_Error_FailedRequest));
                }
                else {
                    // States 3 and anything above 10 match no case and leave the step and text as
                    // they are.
                    switch (dataBufferRegistrationResponse.getRegistrationState()) {
                        case 0:
                        case 5: {
                            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_0));
                            break;
                        }
                        case 1: {
                            this.verificationFragment.setStep(3);
                            break;
                        }
                        case 2: {
                            this.verificationFragment.setStep(3);
                            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_1011));
                            // State 2 also opens the verification dialog, whose callbacks at the
                            // end of this class resubmit the code or go back to step 2.
                            this.showDialogByType(DialogType.DataBufferPhoneVerificationDialog);
                            break;
                        }
                        case 4: {
                            this.verificationFragment.setStep(1);
                            break;
                        }
                        case 6: {
                            this.verificationFragment.setStep(3);
                            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_1012));
                            break;
                        }
                        case 7: {
                            this.verificationFragment.setStep(3);
                            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_1013));
                            break;
                        }
                        case 8: {
                            this.verificationFragment.setStep(2);
                            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_InvalidPhoneNumber));
                            break;
                        }
                        case 9: {
                            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_WaitOneMoment));
                            break;
                        }
                        case 10: {
                            this.verificationFragment.setStep(2);
                            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_WaitOneDay));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Cleared for every response, including failed and unrelated ones, so the loading state
        // set by submitPhoneNumber and submitVerificationCode is removed here.
        this.verificationFragment.setLoading(false, null);
    }

    @Override
    public final void submitPhoneNumber(final String s, final CarrierEnum dataBufferCarrierEnum) {
        this.verificationFragment.setLoading(true, this.getString(R.string.DataBuffer_PhoneVerification_Registering));
        try {
            DataAssistantApplication.getAsyncService().verifyPhoneNumberToDataBuffer(s, "86", dataBufferCarrierEnum, Callback.getInstance());
        }
        catch (RemoteException e) {
            // The request is not sent, so no response will clear the loading state
            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_Error_FailedRequest));
            this.verificationFragment.setLoading(false, null);
        }
    }

    @Override
    public final void submitVerificationCode(final String s, final boolean b) {
        this.verificationFragment.setLoading(true, this.getString(R.string.DataBuffer_PhoneVerification_Verifying));
        try {
            DataAssistantApplication.getAsyncService().registerPhoneNumberToDataBuffer(s, b, Callback.getInstance());
        }
        catch (RemoteException e) {
            // The request is not sent, so no response will clear the loading state
            this.verificationFragment.setStatusText(this.getString(R.string.DataBuffer_PhoneVerification_Error_FailedRequest));
            this.verificationFragment.setLoading(false, null);
        }
    }

    @Override
    public final void closeScreen() {
        this.onBackPressed();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation: Fragment Accessors
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final boolean isPhoneNumberVerified() {
        // Boolean.valueOf gives true only for the text "true" in any letter case, so the default
        // "0" reads as false.
        return Boolean.valueOf(this.syncFetchPreference("data_buffer_phone_number_verified", "0"));
    }

    @Override
    public final boolean hasPhoneNumber() {
        // True for a non-empty stored phone number.
        return !this.syncFetchPreference("data_buffer_phone_number", "").isEmpty();
    }

    @Override
    public final String getPhoneNumber() {
        return this.syncFetchPreference("data_buffer_phone_number", "");
    }

    @Override
    public final CarrierEnum getCarrier() {
        CarrierEnum dataBufferCarrierEnum = null;
        final int carrierIndex;
        // A stored index selects the carrier constant at that position, so "1" gives the second
        // one. The default -1 or an index past the end gives null, and a non-numeric value makes
        // parseInt throw NumberFormatException.
        if ((carrierIndex = Integer.parseInt(this.syncFetchPreference("data_buffer_carrier", "-1"))) >= 0 && carrierIndex < CarrierEnum.values().length) {
            dataBufferCarrierEnum = CarrierEnum.values()[carrierIndex];
        }
        return dataBufferCarrierEnum;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation: DialogEventListener
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void removeDialogListener(final BaseDialogFragment baseDialogFragment) {
        // The current code is resubmitted with the flag set to true, whatever the dialog type.
        this.submitVerificationCode(this.verificationFragment.getVerificationCode(), true);
    }

    @Override
    public final void notifyDialogDismissed(final BaseDialogFragment baseDialogFragment) {
        // Step 2 is set before the dialog is dismissed, whichever dialog triggered the call.
        this.verificationFragment.setStep(2);
        baseDialogFragment.dismiss();
    }
}
