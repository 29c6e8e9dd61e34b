/*
 * Creates dialog fragments from a DialogType and provides the plumbing they share. Every static
 * factory ends up in createWithOrientation, which writes the type name and a button orientation
 * into the argument bundle, picks the concrete subclass for that type and attaches the bundle.
 * Once the fragment is running, onAttach takes the host activity as the listener. onCreateDialog
 * merges any saved state into the cached arguments and builds a plain Dialog, which subclasses
 * customise after calling super. onDismiss reports the close to the listener. getDialogType and
 * getArgumentsBundle read lazily from those arguments.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.velnovel.android.da.client.common.interfaces.DialogEventListener;

/**
 * The base Dialog class for all Dialogs in the application.
 */
public class BaseDialogFragment extends DialogFragment
{
	/*************** statics *****************/
	public static BaseDialogFragment create(DialogType dialogType)
	{
		return createWithOrientation(dialogType, 1, null);
	}

	/**
	 * Passes 0 as the orientation, where the other shortcut factories pass 1.
	 */
	public static BaseDialogFragment createWithoutButtons(DialogType dialogType)
	{
		return createWithOrientation(dialogType, 0, null);
	}

	public static BaseDialogFragment createWithBundle(DialogType dialogType, Bundle arguments)
	{
		return createWithOrientation(dialogType, 1, arguments);
	}

	/**
	 * Writes into the caller's bundle rather than a copy, so a bundle passed in comes back holding
	 * ARG_DIALOG_TYPE and "button_orientation" as well.
	 */
	public static BaseDialogFragment createWithOrientation(DialogType dialogType, int orientation, Bundle arguments)
	{
		if (arguments == null)
		{
			arguments = new Bundle();
		}

		// The enum name is stored because getDialogType rebuilds the type with DialogType.valueOf,
		// which needs the exact constant name.
		arguments.putString(BaseDialogFragment.ARG_DIALOG_TYPE, dialogType.name());
		arguments.putInt("button_orientation", orientation);

		BaseDialogFragment fragment;
		
		// Subclass newInstance methods cast the result to their own class, so every type they pass
		// must map to that class here.
		switch (dialogType)
		{
			case EnableDataDialog:
				fragment = new EnableDataPromptDialog();
				break;
			case GPSDisabledDialog:
				fragment = new LocationServicesPermissionDialog();
				break;

			case SharedPlanOptInToJoinDialog:
				fragment = new OptInDialog();
				break;
			case SharedPlanServerErrorDialog:
				fragment = new SharedPlanServerErrorDialog();
				break;
			case SharedPlanEnterNameDialog:
				fragment = new DeviceNameDialog();
				break;
			case SharedPlanPinNotRecognisedDialog:
				fragment = new PinNotRecognizedDialog();
				break;

			case Simple:
				fragment = new SimpleDialog();
				break;
			case LoadingSpinner:
				fragment = new LoadingSpinnerDialog();
				break;
			case AlarmDialog:
				fragment = new AlarmDialog();
				break;

			case RoamingMapDialog:
				fragment = new LocationBasedUsageDisabledDialog();
				break;
			case UpgradeWidgetDialog:
				fragment = new ReaddWidgetDialog();
				break;

			case HourPickerDialog:
				fragment = new HourPickerDialog();
				break;

			case DatabaseMigrationProgressDialog:
				fragment = new DatabaseMigrationDialog();
				break;

			case RateTheAppDialog:
				fragment = new RateTheAppDialog();
				break;
			case NoInternetDialog:
				fragment = new NoInternetDialog();
				break;
			case NewThemeDialog:
				fragment = new NewThemeDialog();
				break;

			case PersistentNotificationDialog:
				fragment = new PersistentNotificationDialog();
				break;
			case NewSharedPlanDeviceDialog:
                fragment = new NewSharedPlanDeviceDialog();
                break;

			case MissingDataDialog:
				fragment = new MissingDataDialog();
				break;
			case SharedPlanWarningDialog:
				fragment = new SharedPlanWarningDialog();
				break;
			case PlanNotSetDialog:
				fragment = new PlanNotConfiguredDialog();
				break;
			case AlreadyPartOfAPlanDialog:
				fragment = new AlreadyPartOfPlanDialog();
				break;
			case SharedPlanRemovePlanIfPickingMobileDialog:
				fragment = new LeaveGroupConfirmDialog();
				break;
			case SharedPlanLeaveToOptOutDialog:
				fragment = new SharedPlanLeaveToOptOutDialog();
				break;
				
			case AbandonSharePlan:
				fragment = new com.velnovel.android.da.client.common.dialog.AbandonSharePlanDialog();
				break;
			case ResetZeroRatedAppsDialog:
				fragment = new ResetZeroRatedAppsDialog();
				break;
			case ClearPlanConfirmationDialog:
				fragment = new ClearPlanConfirmationDialog();
				break;
			case ZeroRatingAvailableDialog:
				fragment = new ZeroRatedAvailableDialog();
				break;
			case OnBoardingNoPlanConfigured:
				fragment = new OnBoardingNoPlanConfiguredDialog();
				break;
				
			case SharedPlansAvailableDialog:
				fragment = new SharePlanFeatureDialog();
				break;
			case ShowSurveyDialog:
				fragment = new SurveyDialog();
				break;
			case UsagePermissionDialog:
				fragment = new DataPermissionDialog();
				break;
			case LocationPermissionDialog:
				fragment = new LocationPermissionEnableDialog();
				break;
			case SharedPlanRemoveMemberConfirmationDialog:
				fragment = new SharedPlanRemoveMemberConfirmationDialog();
				break;
			case DataAllocationDialog:
				fragment = new DataAllocationDialog();
				break;
			case ZendeskErrorDialog:
				fragment = new ZendeskErrorDialog();
				break;
			case ZendeskConfirmationDialog:
				fragment = new FeedbackCancelDialog();
				break;
			// OnBoardingRoamingWarningDialog and MyPlansRoamingWarningDialog both create
			// RoamingWarningDialog; only the stored ARG_DIALOG_TYPE tells the two apart
			// afterwards.
			case OnBoardingRoamingWarningDialog:
				fragment = new RoamingWarningDialog();
				break;
			case MyPlansRoamingWarningDialog:
				fragment = new RoamingWarningDialog();
				break;
			case DataAllocationChangeNoSaveDialog:
				fragment = new DataAllocationChangeNoSaveDialog();
				break;
			case SharedPlanNoLongerInGroupDialog:
				fragment = new SharedPlanNoLongerInGroupDialog();
				break;
			case SetPlanDiscardChangesDialog:
				fragment = new SetPlanDiscardChangesDialog();
				break;
			case SetPlanOptionalInfoDialog:
				fragment = new SetPlanOptionalInfoDialog();
				break;
			case SetPlanCostDialog:
				fragment = new SetPlanCostDialog();
				break;
			case ErrorGenericDialog:
				fragment = new ErrorDialog();
				break;
			case SharedPlanPinInfoDialog:
				fragment = new SharedPlanPinInfoDialog();
				break;
			case AvailablePlanFeatureDialog:
				fragment = new AvailablePlanFeatureDialog();
				break;
			case PingCarrierDialog:
				fragment = new CarrierPickerDialog();
				break;
			case OnBoardingNoStartDateConfigured:
				fragment = new PlanStartDialog();
				break;
				
			// Data Buffer
			case DataBufferRedeemDialog:
	             fragment = new DataBufferRedeemDialog();
	             break;
            case DataBufferPhoneVerificationDialog:
                fragment = new DataBufferPhoneVerificationDialog();
                break;
            case DataBufferSuccessfulRedeemDialog:
                fragment = new DataBufferSuccessfulRedeemDialog();
                break;
            case DataBufferForceUpdateDialog:
                fragment = new DataBufferForceUpdateDialog();
                break;
			case DataBufferWhiteListTutorialDialog:
                fragment = new DataBufferWhiteListTutorialDialog();
                break;

			//should never reach default
			default:
				fragment = new BaseDialogFragment();
				break;
		}

		// Attaching the bundle last means a subclass newInstance that calls getArguments
		// afterwards sees the type and orientation keys already in place.
		fragment.setArguments(arguments);
		return fragment;
	}

	/*************** class **************/
	/** String used as key to store its DialogType as argument for newInstance's bundle */
	protected static final String ARG_DIALOG_TYPE = "ARG_DIALOG_TYPE";

	/** The Underlying Dialog instance */
	protected Dialog dialog;

    /** The Dialog's Type */
	protected DialogType dialogType;

	
    /*************** Getters/Setters **************/
    /**
     * Return the type of dialog being displayed right now.
     */
    public final DialogType getDialogType()
    {
        // Resolved once and then cached. With no stored name the type falls back to Simple, and a
        // name that matches no constant makes valueOf throw IllegalArgumentException.
        if (dialogType == null)
        {
        	dialogType = DialogType.valueOf(getArgumentsBundle().getString(ARG_DIALOG_TYPE, DialogType.Simple.name()));
        }
        return dialogType;
    }

    /**
     * Helper method to obtain the proper arguments for this Dialog.
     */
    protected final Bundle getArgumentsBundle()
    {
    	// Caches the first non-null result. After onCreateDialog gets a saved state, this returns
    	// the arguments merged with that saved state.
    	if (arguments == null)
    	{
    		arguments = getArguments();
    	}
    	return arguments;
    }

    protected Bundle arguments;

    /**
     * The host activity when it implements DialogEventListener, otherwise null; each call made
     * through it in these dialogs first checks for null.
     */
    protected DialogEventListener delegate;

    /**************** DialogFragment Overrides ************************/
	/** {@inheritDoc} */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        if (savedInstanceState != null)
        {
        	// After recreation, getArgumentsBundle reads the original arguments merged with the
        	// saved state; saved values take precedence for shared keys.
        	Bundle merged = new Bundle();
        	if (getArguments() != null)
        	{
        		merged.putAll(getArguments());
        	}
        	merged.putAll(savedInstanceState);
        	arguments = merged;
        }

		// A bare Dialog on the host activity; subclasses set its content and buttons after this
		// returns.
		dialog = new Dialog(getActivity());
		return dialog;
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
        {
            // The cast fails for an activity that does not implement DialogEventListener; the
            // exception is caught and only logged, so the fragment keeps working without a
            // listener.
            delegate = (DialogEventListener) activity;
        }
        catch (ClassCastException exception)
        {
            Log.w("BaseDialogFragment", "Activity must implement IAbstractBaseDialogDelegate!");
        }
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (delegate != null){
			// Runs after the framework dismissal, so the listener learns of every close, whether
			// it came from a button, a back press or a cancel.
			delegate.onDialogClosed(this);
		}
	}
}
