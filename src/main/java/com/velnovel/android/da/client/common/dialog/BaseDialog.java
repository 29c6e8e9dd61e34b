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

/**
 * Two-button dialog shell. Subclasses call super.onCreateDialog first, then fill the views through
 * the setters below. Each setter ignores null and only makes its view visible when given text.
 */
public abstract class BaseDialog extends BaseDialogFragment {
	protected TextView titleView; // Heading
	protected Resources resources;
	private LinearLayout rootLayout;
	private TextView descriptionView; // Body text
	TextView leftButton;
	private TextView rightButton;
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

			final BaseDialog baseDialog = this;
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The delegate is optional. The dialog is dismissed whether or not one is set.
					if (delegate != null) {
						delegate.onLeftButtonClick(baseDialog);
					}
					dialog.dismiss();
				}
			});
		}
	}

	public final void setRightButton(String text) {
		if (text != null) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(text);

			final BaseDialog baseDialog = this;
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (delegate != null) {
						delegate.onRightButtonClick(baseDialog);
					}
					dialog.dismiss();
				}
			});
		}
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
