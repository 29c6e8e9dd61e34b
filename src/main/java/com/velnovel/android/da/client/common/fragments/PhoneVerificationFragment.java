package com.velnovel.android.da.client.common.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.interfaces.CarrierCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.util.Logger;

/**
 * Walks the user through three steps. Step 1 closes the screen, step 2 takes a phone number and
 * carrier, and step 3 takes the verification code. All results go to the host activity through
 * CarrierCallbacks.
 */
public final class PhoneVerificationFragment extends BaseFragment implements View.OnClickListener
{
	// The user's phone number selected carrier
	private CarrierEnum selectedCarrier;

	// Progress text view used to show contextual loading feedback
	private TextView progressText;

	// Buttons used to submit carrier
	private TextView submitButton, resendSmsButton, wrongNumberButton;

	// Text fields used to enter text
	private EditText phoneNumberInput, codeInput;

	// Views used to select a carrier
	private ImageView mobileRadio, unicomRadio, telecomRadio;

	// Views used to select a carrier
	private LinearLayout carrierGroup, mobileWrapper, telecomWrapper, unicomWrapper;

	// The current configuration step
	private int currentStep = -1;

	// Container shown while loading
	private RelativeLayout loadingContainer;

	// Loading state of the view
	private boolean loading = false;

	// Container showing the number being verified
	private ViewGroup verificationContainer;

	// Text showing the phone number being verified
	private TextView verifyNumberText;

	// Status text updated with contextual info
	private TextView statusText;

	// Provider title updated when entering a provider
	private TextView providerText;

	// Callbacks used to pass verification events to the parent activity
	private CarrierCallbacks delegate;
	
	private View rootView4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the phone number verification layout
		return inflater.inflate(R.layout.fragment_phone_number_verification, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Retrieve the root view group
		rootView4 = view;

		// Get a reference to the status text
		statusText = (TextView) rootView4.findViewById(R.id.text_status);

		// Text views used show status events
		verifyNumberText = (TextView) rootView4.findViewById(R.id.verify_number_text);
		providerText = (TextView) rootView4.findViewById(R.id.text_provider);

		// Buttons used to submit a phone number, code and carrier
		submitButton = (TextView) rootView4.findViewById(R.id.button_submit);
		wrongNumberButton = (TextView) rootView4.findViewById(R.id.button_wrong_number);
		resendSmsButton = (TextView) rootView4.findViewById(R.id.button_resend_sms);

		// Edit texts used to edit phone number and code
		phoneNumberInput = (EditText) rootView4.findViewById(R.id.edit_phone_number);
		codeInput = (EditText) rootView4.findViewById(R.id.edit_verification_code);

		// Image views used to select a carrier
		mobileRadio = (ImageView) rootView4.findViewById(R.id.radio_china_mobile);
		unicomRadio = (ImageView) rootView4.findViewById(R.id.radio_china_unicom);
		telecomRadio = (ImageView) rootView4.findViewById(R.id.radio_china_telecom);

		// Layout views used to select a carrier
		carrierGroup = (LinearLayout) rootView4.findViewById(R.id.carrier_group);
		verificationContainer = (ViewGroup) rootView4.findViewById(R.id.number_verification_container);
		mobileWrapper = (LinearLayout) rootView4.findViewById(R.id.carrier_mobile_wrapper);
		telecomWrapper = (LinearLayout) rootView4.findViewById(R.id.carrier_telecom_wrapper);
		unicomWrapper = (LinearLayout) rootView4.findViewById(R.id.carrier_unicom_wrapper);

		// Loading views used to show feedback
		loadingContainer = (RelativeLayout) rootView4.findViewById(R.id.loading_container);
		progressText = (TextView) loadingContainer.findViewById(R.id.progress_description);

		// Set click listeners
		mobileWrapper.setOnClickListener(this);
		telecomWrapper.setOnClickListener(this);
		unicomWrapper.setOnClickListener(this);
		resendSmsButton.setOnClickListener(this);
		wrongNumberButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		// Refresh the UI
		currentStep = -1;
		refreshStep();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Configure the parent activity as a delegate
		if (context instanceof CarrierCallbacks)
		{
			// If the host does not implement CarrierCallbacks, the delegate stays null and every
			// later delegate call fails.
			delegate = (CarrierCallbacks) context;
		}
		else
		{
			Logger.error("PhoneNumberVerificationFragment",
					"Activity attaching this fragment should implement IPhoneNumberVerificationDelegate");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Pairs with the isAdded check in refreshStep, which then skips its delegate calls after
		// detach.
		delegate = null;
	}

	/**
	 * Moves the user to the correct step based on the verification state
	 */
	public void refreshStep()
	{
		// Skipped while not attached, since the delegate is set only between onAttach and
		// onDetach.
		if (!isAdded())
		{
			return;
		}

		// Order matters. A verified number wins over a stored one and leads to step 1, which closes
		// the screen. Without a stored number it asks for one; otherwise the code step is shown.
		if (delegate.isPhoneNumberVerified())
		{
			setStep(1);
		}
		else if (!delegate.hasPhoneNumber())
		{
			setStep(2);
		}
		else
		{
			setStep(3);
		}
	}

	/**
	 * Sets the current configuration step
	 * 
	 * @param step The step in the phone verification process
	 */
	public void setStep(final int step)
	{
		// Update the step if relevant
		if (currentStep == step)
		{
			return;
		}
		// Reaching here means the step changed. currentStep starts at -1, so the first call always
		// applies, while a repeated step leaves the inputs as they are.
		currentStep = step;

		// Hide all views and unhide only visible items for each step
		submitButton.setVisibility(View.GONE);
		phoneNumberInput.setVisibility(View.GONE);
		codeInput.setVisibility(View.GONE);
		carrierGroup.setVisibility(View.GONE);
		verificationContainer.setVisibility(View.GONE);
		providerText.setVisibility(View.GONE);

		// Update content based on current configuration state
		switch (currentStep)
		{
		// Step 1 leaves every input hidden and only asks the delegate to close the screen.
		case 1:

			// Close the screen
			delegate.closeScreen();
			break;

		case 2:

			// Show the views used to configure a phone number
			submitButton.setVisibility(View.VISIBLE);
			phoneNumberInput.setText("");
			phoneNumberInput.setVisibility(View.VISIBLE);
			carrierGroup.setVisibility(View.VISIBLE);
			providerText.setVisibility(View.VISIBLE);

			// Configure UI components 
			statusText.setText(getString(R.string.DataBuffer_PhoneVerification_EnterPhoneNumber));
			providerText.setText(getString(R.string.DataBuffer_PhoneVerification_SelectCarrier));
			submitButton.setText(getString(R.string.DataBuffer_PhoneVerification_Next));

			// Clear the selected carrier and its highlight
			selectedCarrier = null;
			// Step 2 always forgets an earlier carrier choice and its highlight, so the user must
			// tap one again.
			applyBackground(mobileWrapper, null);
			applyBackground(telecomWrapper, null);
			applyBackground(unicomWrapper, null);
			break;

		case 3:

			// Show carrier and submit code button
			submitButton.setVisibility(View.VISIBLE);
			verificationContainer.setVisibility(View.VISIBLE);

			// Apply contextual data
			codeInput.setText("");
			submitButton.setText(getString(R.string.DataBuffer_PhoneVerification_Finish));

			// Show the view used to enter the verification code
			codeInput.setVisibility(View.VISIBLE);

			// Configure UI components 
			statusText.setText(getString(R.string.DataBuffer_PhoneVerification_EnterCode));
			// The delegate's phone number fills the phone number placeholder. Resend passes the
			// same value to submitPhoneNumber.
			verifyNumberText.setText(getString(R.string.DataBuffer_PhoneVerification_PhoneNumber, delegate.getPhoneNumber()));
			break;
		}

		// Display content based on current configuration state
		setLoading(false, null);
	}

	/**
	 * Returns the verification code entered by the user
	 * 
	 * @return the entered code with everything but letters and digits removed
	 */
	public String getVerificationCode()
	{
		// Example: "12 34-56" becomes "123456", which passes the six-character check on submit.
		return codeInput.getText().toString().replaceAll("[^A-Za-z0-9]", "");
	}

	/**
	 * Updates the message shown to the user
	 */
	public void setStatusText(String message)
	{
		statusText.setText(message);
	}

	/**
	 * Enables or disables the text fields based on the loading value provided
	 * 
	 * @param loading <code>true</code> if loading should be enabled. <code>false</code> otherwise.
	 * @param description Text shown while loading
	 */
	public void setLoading(boolean loading, String description)
	{
		// Do not re-apply UI updates
		if (this.loading == loading)
		{
			return;
		}
		// Because a repeated value is ignored, the setLoading(false) at the end of setStep changes
		// views only when a load was in progress.
		this.loading = loading;

		// Hide and show the loading view depending on state
		if (loading)
		{
			// A null description shows empty text.
			progressText.setText(description == null ? "" : description);
			loadingContainer.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.GONE);
			submitButton.setEnabled(false);
			phoneNumberInput.setEnabled(false);
			codeInput.setEnabled(false);
			carrierGroup.setEnabled(false);
		}
		else
		{
			loadingContainer.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			submitButton.setEnabled(true);
			phoneNumberInput.setEnabled(true);
			codeInput.setEnabled(true);
			carrierGroup.setEnabled(true);
		}
	}

	@SuppressWarnings("deprecation")
	private static void applyBackground(View v, Drawable d)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			v.setBackground(d);
		}
		else
		{
			v.setBackgroundDrawable(d);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The theme-aware drawable used to display the selected state of the carrier
		Drawable selectedDrawable = RowViewFactory.getThemeDrawable(getActivity(),
				R.attr.button_provider_square_outlined);

		switch (v.getId())
		{

		case R.id.carrier_mobile_wrapper:
			// Each carrier tap highlights only its own wrapper and clears the other two, so at
			// most one is highlighted. The event is tracked on every tap, including repeats.
			selectedCarrier = CarrierEnum.ChinaMobile;
			applyBackground(mobileWrapper, selectedDrawable);
			applyBackground(telecomWrapper, null);
			applyBackground(unicomWrapper, null);
			PageTracker.trackEvent(getContext(), TrackingEvent.CarrierSelected);
			break;

		case R.id.carrier_unicom_wrapper:
			selectedCarrier = CarrierEnum.ChinaUnicom;
			applyBackground(unicomWrapper, selectedDrawable);
			applyBackground(mobileWrapper, null);
			applyBackground(telecomWrapper, null);
			PageTracker.trackEvent(getContext(), TrackingEvent.CarrierSelected);
			break;

		case R.id.carrier_telecom_wrapper:
			selectedCarrier = CarrierEnum.ChinaTelecom;
			applyBackground(telecomWrapper, selectedDrawable);
			applyBackground(mobileWrapper, null);
			applyBackground(unicomWrapper, null);
			PageTracker.trackEvent(getContext(), TrackingEvent.CarrierSelected);
			break;

		case R.id.button_resend_sms:

			// Fall back to the delegate's carrier when none was selected here
			final CarrierEnum resendCarrier = selectedCarrier == null ? delegate.getCarrier() : selectedCarrier;

			// Check if there is already a carrier to be used
			if (resendCarrier != null)
			{
				// The stored phone number goes where submit passes the typed number. Nothing
				// is sent when neither a local nor a delegate carrier exists.
				delegate.submitPhoneNumber(delegate.getPhoneNumber(), resendCarrier);
				codeInput.setText("");
			}
			break;

		case R.id.button_wrong_number:
			setStep(2);
			break;

		case R.id.button_submit:
			if (currentStep == 2)
			{
				// Only digits are kept. "+1 (234) 567-8901" becomes "12345678901", which has 11
				// digits and no leading 0, so it passes both checks.
				final String phoneNumber = phoneNumberInput.getText().toString().replaceAll("[^\\d]", "");
				if (phoneNumber.length() != 11)
				{
					statusText.setText(getString(R.string.DataBuffer_PhoneVerification_Error_PhoneNumberLengthInvalid));
				}
				else if (phoneNumber.startsWith("0"))
				{
					statusText.setText(getString(R.string.DataBuffer_PhoneVerification_InvalidPhoneNumber));
				}
				else
				{
					// Tracked once the number is valid, even if no carrier has been picked yet and
					// nothing is sent.
					PageTracker.trackEvent(getContext(), TrackingEvent.PhoneNumberEntered);
					if (selectedCarrier == null)
					{
						statusText.setText(getString(R.string.DataBuffer_PhoneVerification_SelectCarrier));
					}
					else
					{
						delegate.submitPhoneNumber(phoneNumber, selectedCarrier);
					}
				}
			}
			else if (currentStep == 3)
			{
				final String code = getVerificationCode();
				if (code.length() != 6)
				{
					statusText.setText(getString(R.string.DataBuffer_PhoneVerification_Error_CodeLengthInvalid));
				}
				else
				{
					PageTracker.trackEvent(getContext(), TrackingEvent.VerificationCodeEntered);
					// The code is stripped again here, giving the same value that passed the
					// length check.
					delegate.submitVerificationCode(getVerificationCode(), false);
				}
			}
			break;
		}
	}
}
