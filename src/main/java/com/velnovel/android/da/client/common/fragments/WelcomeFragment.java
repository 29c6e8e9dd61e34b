package com.velnovel.android.da.client.common.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.WelcomeActivity;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.interfaces.ToggleCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.utils.WebLinkSpan;
import com.velnovel.android.da.client.common.view.CustomTextView;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;

/**
 * Fragment representing the welcome step on our app-flow
 */
public final class WelcomeFragment extends BaseFragment
{
    /**
     * View returned by inflating welcome screen
     */
    private View rootView;

    /**
     * Flag passed in the arguments indicating whether the terms of use were accepted
     */
    private boolean acceptedTermsOfUse;

    /**
     * Array of onboarding tag lines
     */
    private String[] tagLines;

    /**
     * PIN String to hold the shared plan PIN if it's passed into this fragment.
     */
    private String sharedPlanPin;

    /**
     * Direct button allowing the user to choose to track their usage before creating or joining a real plan.
     */
    private CustomTypeFaceButton trackWithoutPlanButton;

    /**
     * A container layout that holds both the "I understand and access the app" text and check box Since the
     * check box is small, it's better for the text to also be clickable.
     */
    private LinearLayout touContainer;

    /**
     * A container layout that holds the buttons of this screen
     */
    private LinearLayout buttonContainer;

    /**
     * Spacer view at the top of the main linear layout
     */
    private View topSpacer;

    /**
     * Checkbox indicating whether or not a user has accepted the End User License Agreement.
     */
    CheckBox touCheckBox;

	/**
	 * Text view holding the caption whose terms, privacy and beta license words are turned into
	 * clickable links.
	 */
	private CustomTextView termsOfUseText;
	
	/**
	 * Stays null when the host activity does not implement ToggleCallbacks, because onAttach
	 * swallows the failed cast.
	 */
	ToggleCallbacks listener;
	/**
	 * Set in onAttach by casting the host, so this fragment can only be attached to a
	 * WelcomeActivity.
	 */
	WelcomeActivity activity;
	
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
	private View.OnClickListener containerClickListener;
	/**
	 * The link spans are created only once per fragment instance and reused each time the view is
	 * rebuilt.
	 */
	private ClickableSpan betaLicenseSpan;
	private ClickableSpan privacyPolicySpan;
	private ClickableSpan disclaimerSpan;
	private CustomTextView checkToContinueText;

    private int spareInt1 = 0;
    private int spareInt2 = 0;
    private int spareInt3 = 0;
    private int spareInt4 = 0;
    private int spareInt5 = 0;
    private int spareInt6 = 0;
    private int spareInt7 = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        tagLines = getResources().getStringArray(R.array.onboarding_tag_lines);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.welcome_screen, container, false);

        // Without arguments both fields keep their defaults (null PIN, terms not accepted). With
        // arguments, a missing PIN key yields "" rather than null.
        Bundle args = getArguments();
        if (args != null) {
            sharedPlanPin = args.getString("ARG_SHARED_PLAN_PIN", "");
            acceptedTermsOfUse = args.getBoolean("SENT_ACCEPTED_TERMS_OF_USE", false);
        }

        // Initialize the direct button routes on this page
        trackWithoutPlanButton = (CustomTypeFaceButton)rootView.findViewById(R.id.track_without_plan);
        touCheckBox = (CheckBox)rootView.findViewById(R.id.pp_tou_cb);
        touContainer = (LinearLayout)rootView.findViewById(R.id.pp_tou_container);
        buttonContainer = (LinearLayout)rootView.findViewById(R.id.button_container);
        topSpacer = rootView.findViewById(R.id.top_spacer);
        checkToContinueText = (CustomTextView)rootView.findViewById(R.id.check_to_continue);

        // Attach our event listeners to each button on the XML
        trackWithoutPlanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Continuing is ignored unless the box is checked, even though the button is also
                // disabled while unchecked.
                if(touCheckBox.isChecked())
                {
                    PageTracker.trackEvent(activity, TrackingEvent.WelcomeContinue);
                    // Locks the checkbox while the host moves on. refreshContinueState re-enables
                    // it on the next onResume.
                    touCheckBox.setEnabled(false);
                    listener.onTrackWithoutPlanClicked();
                }
            }
        });

        // Attach listeners to the checkbox and the container of the checkbox (entire container is clickable for touch responsiveness)
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    	{
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    		{
    			// Keeps the host's terms acceptance and this fragment's Continue button in step with
    			// the checkbox.
    			listener.setTermsAccepted(isChecked);
    			setContinueEnabled(isChecked);
    			PageTracker.trackEvent(activity, TrackingEvent.WelcomeCheckbox);
    		}
    	};
    	
    	containerClickListener = new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Toggling through setChecked fires checkedChangeListener, so a tap on the
				// container takes the same path as a tap on the box, tracking event included.
				if (touCheckBox.isEnabled())
				{
					touCheckBox.setChecked(!touCheckBox.isChecked());
				}
			}
		};
    	
		touCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		touContainer.setOnClickListener(containerClickListener);
		
        termsOfUseText = (CustomTextView)rootView.findViewById(R.id.termsOfUse);

        final String betaLicenseString = getString(R.string.Beta_License);
        final String termsOfUseString = getResources().getString(R.string.TermsOfUse);
        final String privacyPolicyString = getResources().getString(R.string.PrivacyPolicy);
        final String termsOfUseFormatString = getResources().getString(R.string.WelcomeFlow_Caption_AccessApp);
        // Only the terms and privacy strings are passed to the format. The beta license text is
        // linked only if the format string itself contains it.
        final String formattedText = String.format(termsOfUseFormatString, termsOfUseString, privacyPolicyString);

        SpannableString ss = new SpannableString(formattedText);
        // indexOf links only the first occurrence of each string and returns -1 when the string is
        // absent.
        final int startBetaLicense = formattedText.indexOf(betaLicenseString);
        final int startTermsOfUse = formattedText.indexOf(termsOfUseString);
        final int startPrivacy = formattedText.indexOf(privacyPolicyString); 
        
        // The beta license link is added only when its text occurs in the caption.
        if (startBetaLicense >= 0)
        {
        	if (betaLicenseSpan == null)
        	{
        		betaLicenseSpan = new WebLinkSpan(activity, "file:///android_asset/beta-license.html");
        	}
        	ss.setSpan(betaLicenseSpan, startBetaLicense, startBetaLicense + betaLicenseString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        
        if (privacyPolicySpan == null)
    	{
        	privacyPolicySpan = new WebLinkSpan(activity, "http://www.app-site.example/privacy-policy/");
    	}
        ss.setSpan(privacyPolicySpan, startPrivacy, startPrivacy + privacyPolicyString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        
        if (disclaimerSpan == null)
    	{
        	disclaimerSpan = new WebLinkSpan(activity, "http://www.app-site.example/disclaimer/");	
    	}
        // The terms-of-use words open the disclaimer page.
        ss.setSpan(disclaimerSpan, startTermsOfUse, startTermsOfUse + termsOfUseString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the ClickableSpans in the text would not receive taps.
        termsOfUseText.setMovementMethod(LinkMovementMethod.getInstance());
        termsOfUseText.setText(ss);

        // Use this fragment's custom view as the root view to be displayed
        return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// If the check box is not checked, yet user navigates from the screen
		// we basically need to revert to the fact we had never seen the welcome screen
		if (!touCheckBox.isChecked())
		{
			getActivity().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit().remove("ONBOARDING_COMPLETE").commit();
			((WelcomeActivity)getActivity()).syncUpdatePreference("ONBOARDING_COMPLETE", "0");
		}
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        // Brings the button back in line with the checkbox and unlocks the checkbox after a
        // Continue tap.
        refreshContinueState();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    	this.activity = (WelcomeActivity) activity;
    	
    	// Try to instantiate the listener; activities without the callbacks are ignored
    	try
    	{
    		// A failed cast leaves listener null.
    		listener = (ToggleCallbacks) activity;
    	}
    	catch (ClassCastException ex)
    	{
    		
    	}
    }
    
    @SuppressLint("NewApi")
	public void refreshContinueState()
    {
        setContinueEnabled(touCheckBox.isChecked());
        touCheckBox.setEnabled(true);
    }

    /**
     * Intentionally left empty.
     */
    public static void noOp()
    {
    }

    /**
     * Function to enable/disable the positive button (in this case the "Continue") regardless of whether or not we
     * are actually on this current fragment
     */
    public void setContinueEnabled(boolean enabled)
    {
        // The prompt to check the box is only shown while the button is disabled
        trackWithoutPlanButton.setEnabled(enabled);

        // INVISIBLE rather than GONE keeps the prompt's space, so the layout does not shift when
        // it toggles.
        if (!enabled) {
            checkToContinueText.setVisibility(View.VISIBLE);
        } else {
            checkToContinueText.setVisibility(View.INVISIBLE);
        }
    }
}
