/*
 * Hosts the feedback form fragment on a full screen with no drawer or toolbar, and collects a
 * debug package to go with the report. The first refreshDrawer creates the fragment with the
 * stored guid. It then asks asynchronously for a debug package covering the current mobile plan
 * period up to now. onFetchedDebugPackage passes the package path to the fragment and sends any
 * submit that was waiting for it. Back presses with unsaved input raise a confirmation dialog.
 * Dismissing that dialog or the error dialog type finishes the screen, and onDestroy deletes the
 * package file.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.FeedbackFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.ZendeskErrorDialog;
import com.velnovel.android.da.client.common.interfaces.DialogEventListener;
import com.velnovel.android.da.client.common.interfaces.LoadingCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.io.File;
import java.util.Date;

public class FeedbackActivity extends DrawerActivity implements DialogEventListener, LoadingCallbacks
{
	private FeedbackFragment feedbackFragment;
	private String debugPackagePath;

	public FeedbackActivity()
	{
		super(R.string.Title_Feedback, true, false, R.layout.phone_layout_empty_no_scroll, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The path is set only after onFetchedDebugPackage has run, so a screen closed before the
        // fetch returns has no file to delete; otherwise the file is removed whether or not
        // feedback was sent.
        if (debugPackagePath != null)
        {
            File file = new File(debugPackagePath);
            if (file.exists())
            {
                file.delete();
            }
        }
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		PageTracker.trackPageStart(this, Screen.Feedback);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PageTracker.trackPageEnd(this, Screen.Feedback);
	}

	@Override
	protected final boolean isDrawerEnabled()
	{
		return false;
	}

	@Override
	protected final void loadContent()
	{
		setToolbarVisible(false);
		showContent();
	}

	@Override
	protected final void refreshDrawer()
	{
		String guid = syncFetchPreference("guid", "");
		// This guard means the fragment and the debug package request are made once only, even if
		// refreshDrawer runs again.
		if (feedbackFragment == null)
		{
			feedbackFragment = FeedbackFragment.newInstance(guid);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, feedbackFragment).commit();

			// This needs at least one mobile plan, because the first entry of the result is cast
			// and used without checking.
			PlanConfig planConfig = (PlanConfig) syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);

			long endTime = System.currentTimeMillis();
			// startTime is the current instant clamped to the start boundary of the plan's period,
			// so the package spans from that period start to endTime.
			long startTime = planConfig.clampToPeriodBoundary(new Date(endTime), PeriodBoundary.StartBoundary).getTime();

			asyncFetchDebugPackage(startTime, endTime);
		}
	}

	@Override
	public void onFetchedDebugPackage(String debugPackagePath)
	{
		super.onFetchedDebugPackage(debugPackagePath);
		this.debugPackagePath = debugPackagePath;
		// The fragment is non-null here because the fetch is only started after the fragment has
		// been created in refreshDrawer.
		FeedbackFragment fragment = feedbackFragment;
		fragment.debugPackagePath = debugPackagePath;
		// If the fragment has set submitPending, the submit runs now so that it carries the
		// package path.
		if (fragment.submitPending)
		{
			fragment.submitFeedback();
		}
	}

	@Override
	public void onBackPressed()
	{
		if (feedbackFragment != null)
		{
			FeedbackFragment fragment = feedbackFragment;
			// A selection, any typed text or an attachment counts as unsaved input; the
			// confirmation dialog then handles leaving instead of the default back behaviour.
			if (fragment.hasSelection || fragment.messageInput.getText().length() > 0 || fragment.hasAttachment)
			{
				showDialogInstance(BaseDialogFragment.createWithoutButtons(DialogType.ZendeskConfirmationDialog));
				return;
			}
		}

		super.onBackPressed();
	}

	/*
	* Fragment LoadingCallbacks
	*/
	@Override
	public final void onFeedbackSubmitted()
	{
		Toast.makeText(this, R.string.Feedback_Submit_Success, Toast.LENGTH_LONG).show();
		// Finishing right after the toast ends the screen; the package file is then deleted in
		// onDestroy.
		finish();
	}

	@Override
	public final void onFeedbackSubmitFailed()
	{
		// This is the failure path. When the error dialog is handled in notifyDialogDismissed, the
		// activity finishes.
		showDialogInstance(ZendeskErrorDialog.newInstance(getString(R.string.Feedback_Submit_Error)));
	}

	/*
	* DialogEventListener
	*/
	@Override
	public final void removeDialogListener(BaseDialogFragment baseDialogFragment)
	{
		super.removeDialogListener(baseDialogFragment);

		// For the confirmation dialog the dialog is also dismissed; other types get only the base
		// handling.
		switch (baseDialogFragment.getDialogType())
		{
			case ZendeskConfirmationDialog:
				baseDialogFragment.dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public final void notifyDialogDismissed(BaseDialogFragment baseDialogFragment)
	{
		super.notifyDialogDismissed(baseDialogFragment);

		switch (baseDialogFragment.getDialogType())
		{
			case ZendeskConfirmationDialog:
				finish();
				break;
			// The error dialog's only button (OK, on the right) closes the screen.
			case ZendeskErrorDialog:
				finish();
				break;
			default:
				break;
		}
	}
}
