package com.velnovel.android.da.client.common.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.FeedbackActivity;
import com.velnovel.android.da.client.common.utils.AppHelper;
import com.velnovel.android.da.common.config.RateAppConfig.RateAppChoice;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * Three-step rating prompt; step records which question the left and right buttons currently
 * answer.
 */
public final class RateTheAppDialog extends ArgumentDialog
{
	private RateAppStep step;

	public enum RateAppStep
	{
		DoYouEnjoyMDM, Feedback, RateTheApp
	}

	@Override
	public void configureDialog()
	{
		super.configureDialog();

		initializeLayout();

		// Hide detail view stuff
		setDetail(null);

		buttonLayout.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) titleView
				.getLayoutParams();
		titleParams.setMargins(8, 8, 8, 8);
		titleView.setLayoutParams(titleParams);

		ViewGroup.MarginLayoutParams descriptionParams = (ViewGroup.MarginLayoutParams) descriptionView
				.getLayoutParams();
		descriptionParams.setMargins(8, 8, 8, 8);
		descriptionView.setLayoutParams(descriptionParams);

		ViewGroup.MarginLayoutParams content = (ViewGroup.MarginLayoutParams) contentView
				.getLayoutParams();
		content.setMargins(8, 8, 8, 8);
		contentView.setLayoutParams(content);

		// Every showing starts at the enjoy question, and the button handlers switch on step to
		// decide what each button means.
		step = RateAppStep.DoYouEnjoyMDM;
		setTitle(getResources().getText(R.string.Notification_RateApp_Message_AreYouEnjoying));
		setSubtitle("");
		setLeftButton(getResources().getString(R.string.No_CAPS));
		setRightButton(getResources().getString(R.string.Yes_CAPS));
		logCheckIn(CheckInReasonEnum.DoYouEnjoyAppPromptOpened);
	}

	@Override
	protected void onDismissed()
	{
		super.onDismissed();

		recordChoice(RateAppChoice.LATER);
	}

	@Override
	protected void onLeftButtonClicked()
	{
		// At the first step "No" swaps in the feedback question and keeps the base left handler
		// from running; at RateTheApp it records NEVER, then falls through to the base handler.
		switch (step)
		{
			case DoYouEnjoyMDM:
			{
				step = RateAppStep.Feedback;

				String title = getResources().getString(
						R.string.Notification_RateApp_Message_WouldYouLikeToProvideFeedback);
				setTitle(title);

				setSubtitle("");
				setLeftButton(getResources().getString(R.string.No_CAPS));
				setRightButton(getResources().getString(R.string.Yes_CAPS));

				recordChoice(RateAppChoice.DONTENJOYAPP);
				break;
			}
			case RateTheApp:
			{
				recordChoice(RateAppChoice.NEVER);
				// fall through
			}
			case Feedback:
			default:
				super.onLeftButtonClicked();
				break;
		}
	}

	@Override
	protected void onRightButtonClicked()
	{
		switch (step)
		{
			// Swaps to the rating text, adds a remind-later neutral button, and returns early so
			// the base right handler runs only for the other steps.
			case DoYouEnjoyMDM:
			{
				step = RateAppStep.RateTheApp;
				setTitle(getResources().getString(R.string.RateTheApp_Message));
				setSubtitle(getResources().getString(R.string.RateTheApp_Message_Description));
				setLeftButton(getResources().getString(R.string.RateTheApp_Button_NoThanks));
				setRightButton(getResources().getString(R.string.RateTheApp_Button));
				setNeutralButton(getResources().getString(R.string.RateTheApp_Button_RemindMeLater),
						false);
				logCheckIn(CheckInReasonEnum.DoYouEnjoyAppYesSelected);
				return;
			}
			case Feedback:
			{
				// Uses the in-app feedback screen only when Zendesk is initialized; otherwise it
				// falls back to email.
				if (ZendeskConfig.INSTANCE.isInitialized())
				{
					startActivity(new Intent(getActivity().getBaseContext(), FeedbackActivity.class));
				}
				else
				{
					AppHelper.sendFeedbackEmail(getActivity());
				}

				break;
			}
			case RateTheApp:
			{
				// Recorded before the store is opened, so the choice is kept even if the launch
				// below throws.
				recordChoice(RateAppChoice.OK);

				Context context = getActivity();
				Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// With no app to handle the market: scheme, the Play Store web page is opened
				// instead; that second launch is not caught.
				try
				{
					context.startActivity(myAppLinkToMarket);
				}
				catch (ActivityNotFoundException e)
				{
					context.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ context.getPackageName())));
				}
				break;
			}
			default:
				break;
		}

		super.onRightButtonClicked();
	}

	/**
	 * Saves the choice as its enum ordinal, so reordering RateAppChoice constants changes the
	 * meaning of values already saved.
	 */
	private static void recordChoice(RateAppChoice rateAppChoice)
	{
		switch (rateAppChoice)
		{
			case OK:
				savePreference("rate_app_user_preference",
						String.valueOf(RateAppChoice.OK.ordinal()));
				logCheckIn(CheckInReasonEnum.RateAppYesSelected);
				break;
			case LATER:
				savePreference("rate_app_user_preference",
						String.valueOf(RateAppChoice.LATER.ordinal()));
				logCheckIn(CheckInReasonEnum.RateAppLaterSelected);
				break;
			case NEVER:
				savePreference("rate_app_user_preference",
						String.valueOf(RateAppChoice.NEVER.ordinal()));
				logCheckIn(CheckInReasonEnum.RateAppNeverSelected);
				break;
			case DONTENJOYAPP:
				savePreference("rate_app_user_preference",
						String.valueOf(RateAppChoice.DONTENJOYAPP.ordinal()));
				logCheckIn(CheckInReasonEnum.DoYouEnjoyAppNoSelected);
				break;
			// UNKNOWN saves a value but logs no check-in.
			case UNKNOWN:
			default:
				savePreference("rate_app_user_preference",
						String.valueOf(RateAppChoice.UNKNOWN.ordinal()));
				break;
		}
		// Every choice, including LATER on dismissal, also stamps the current time.
		savePreference("rate_app_epoch_time", String.valueOf(System.currentTimeMillis()));
	}
}
