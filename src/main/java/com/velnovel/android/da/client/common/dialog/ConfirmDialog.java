package com.velnovel.android.da.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

/**
 * Two-button dialog shell. Subclasses call super.onCreateDialog first, then fill the views through
 * the setters below. Each setter ignores null and only makes its view visible when given text.
 * The left button reports to the delegate's removeDialogListener, the right one to
 * notifyDialogDismissed; closing reports onDialogClosed (BaseDialogFragment.onDismiss).
 */
public abstract class ConfirmDialog extends BaseDialogFragment {
	/** Key of the plan mode given to newInstance. */
	protected static final String ARG_PLAN_CONFIG = "ARG_PLAN_CONFIG";

	/**
	 * Creates the dialog of the given type with the plan mode it is about; the type must map to a
	 * ConfirmDialog subclass in createWithOrientation.
	 */
	public static ConfirmDialog newInstance(DialogType dialogType, PlanModeTypeEnum planModeType) {
		ConfirmDialog fragment = (ConfirmDialog) BaseDialogFragment.createWithOrientation(dialogType, 1, null);
		Bundle args = fragment.getArguments();
		args.putParcelable(ARG_PLAN_CONFIG, planModeType);
		fragment.setArguments(args);
		return fragment;
	}

	protected TextView titleView; // Heading
	protected Resources resources;
	protected LinearLayout rootLayout;
	protected TextView descriptionView; // Body text
	TextView leftButton;
	TextView rightButton;
	// 1 = buttons side by side, anything else = stacked vertically
	private int buttonOrientation = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here because subclasses use it in onCreateDialog, which runs after onCreate.
		resources = getResources();
		// set style here for the dialog theme to use
		setStyle(0, R.style.Theme_Mdm_Base);
		// Overrides the side-by-side default. It must be read here, before onCreateDialog picks
		// the layout.
		if (getArguments() != null && getArguments().containsKey("button_orientation")) {
			buttonOrientation = getArguments().getInt("button_orientation");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (buttonOrientation == 1) {
			dialog.setContentView(R.layout.dialog_two_buttons);
		} else {
			dialog.setContentView(R.layout.dialog_two_buttons_vertical);
		}
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		// Outside taps do nothing, so the buttons are the intended way to close the dialog.
		dialog.setCanceledOnTouchOutside(false);

		dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rootLayout = (LinearLayout) dialog.findViewById(R.id.root);
		descriptionView = (TextView) dialog.findViewById(R.id.description);
		titleView = (TextView) dialog.findViewById(R.id.heading);
		leftButton = (TextView) dialog.findViewById(R.id.btn1);
		rightButton = (TextView) dialog.findViewById(R.id.btn2);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Null text leaves the button as the layout has it, with no click handler attached.
	 */
	public final void setLeftButton(String text) {
		if (text != null) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setText(text);

			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					onLeftButtonClicked();
				}
			});
		}
	}

	public final void setRightButton(String text) {
		if (text != null) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(text);

			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					onRightButtonClicked();
				}
			});
		}
	}

	/**
	 * Left button tapped: tells the delegate, then dismisses. Subclasses may override to keep the
	 * dialog open.
	 */
	protected void onLeftButtonClicked() {
		// The delegate is optional. The dialog is dismissed whether or not one is set.
		if (delegate != null) {
			delegate.removeDialogListener(this);
		}
		dialog.dismiss();
	}

	/**
	 * Right button tapped: tells the delegate, then dismisses.
	 */
	protected void onRightButtonClicked() {
		if (delegate != null) {
			delegate.notifyDialogDismissed(this);
		}
		dialog.dismiss();
	}

	/**
	 * The plan mode given to newInstance, or null when none was given.
	 */
	public final PlanModeTypeEnum getPlanModeType() {
		return (PlanModeTypeEnum) getArgumentsBundle().getParcelable(ARG_PLAN_CONFIG);
	}

	public final void setTitle(String text) {
		if (text != null) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(text);
		}
	}

	public final void setDescription(String text) {
		if (text != null) {
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(text);
		}
	}
}
