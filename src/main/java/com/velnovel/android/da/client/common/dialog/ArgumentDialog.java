package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.util.Logger;

/**
 * Confirm dialog that is filled in configureDialog, after the views exist. Besides the title,
 * description and the left/right buttons it has a subtitle, a detail line and a full-width
 * neutral button, which are built here under the layout's own views. The setters of this class
 * hide their view when given null. Negative/positive are the left/right buttons.
 */
public abstract class ArgumentDialog extends ConfirmDialog
{
    /** The row holding the left and right buttons */
    protected LinearLayout buttonLayout;

    /** The view holding all texts and buttons */
    protected View contentView;

    /** The body text; the same view as the description */
    protected TextView messageView;

    protected TextView subtitleView;
    protected TextView detailView;
    protected TextView neutralButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialog = super.onCreateDialog(savedInstanceState);

        buildViews();
        configureDialog();

        return dialog;
    }

    /**
     * Fills the dialog. Subclasses call super first; the base hides every part, then setupViews
     * gives the default Cancel/OK buttons.
     */
    public void configureDialog()
    {
        initializeLayout();
        setupViews();
    }

    /**
     * Sets up the buttons the dialog starts with: Cancel on the left, OK on the right.
     */
    protected void setupViews()
    {
        setNegativeButton(getResources().getString(R.string.Cancel));
        setPositiveButton(getResources().getString(R.string.OK));
    }

    /**
     * Brings the dialog back to its empty state.
     */
    protected final void initializeLayout()
    {
        resetViews();
    }

    /**
     * Hides every text and button; each setter shows its view again.
     */
    protected final void resetViews()
    {
        titleView.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        detailView.setVisibility(View.GONE);
        clearButtons();
    }

    /**
     * Hides the left, right and neutral buttons.
     */
    protected final void clearButtons()
    {
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
    }

    public final void setTitle(CharSequence text)
    {
        setText(titleView, text);
    }

    public final void setSubtitle(CharSequence text)
    {
        setText(subtitleView, text);
    }

    public final void setDescription(CharSequence text)
    {
        setText(descriptionView, text);
    }

    public final void setMessage(CharSequence text)
    {
        setText(messageView, text);
    }

    public final void setDetail(CharSequence text)
    {
        setText(detailView, text);
    }

    /**
     * With onlyButton the right and neutral buttons are hidden.
     */
    public final void setLeftButton(String text, boolean onlyButton)
    {
        setNegativeButton(text);
        if (onlyButton)
        {
            rightButton.setVisibility(View.GONE);
            neutralButton.setVisibility(View.GONE);
        }
    }

    /**
     * The left button; null hides it.
     */
    public final void setNegativeButton(String text)
    {
        if (text == null)
        {
            leftButton.setVisibility(View.GONE);
        }
        else
        {
            setLeftButton(text);
        }
    }

    /**
     * The right button; null hides it.
     */
    public final void setPositiveButton(String text)
    {
        if (text == null)
        {
            rightButton.setVisibility(View.GONE);
        }
        else
        {
            setRightButton(text);
        }
    }

    /**
     * The full-width button below the others; it closes the dialog without a choice (onDismissed).
     * Null hides it; with onlyButton the left and right buttons are hidden.
     */
    public final void setNeutralButton(String text, boolean onlyButton)
    {
        if (text == null)
        {
            neutralButton.setVisibility(View.GONE);
            return;
        }

        neutralButton.setVisibility(View.VISIBLE);
        neutralButton.setText(text);
        neutralButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                onDismissed();
                dialog.dismiss();
            }
        });

        if (onlyButton)
        {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * A button that only closes the dialog; see setNeutralButton.
     */
    public final void setDismissButton(String text, boolean onlyButton)
    {
        setNeutralButton(text, onlyButton);
    }

    /**
     * Called when the dialog closes without a left/right choice: the neutral button or a cancel
     * (back key).
     */
    protected void onDismissed()
    {
        // Nothing to record here; the delegate hears of the close through onDismiss.
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        super.onCancel(dialogInterface);
        onDismissed();
    }

    /**
     * Stores a preference in the engine.
     */
    protected static void savePreference(String key, String value)
    {
        try
        {
            DataAssistantApplication.getSyncService().updatePreference(key, value);
        }
        catch (RemoteException e)
        {
            Logger.errorWithException("ArgumentDialog", "Could not save preference " + key, e);
        }
    }

    /**
     * Sends a check-in with the given reason through the engine.
     */
    protected static void logCheckIn(CheckInReasonEnum reason)
    {
        try
        {
            DataAssistantApplication.getSyncService().sendCheckInWithReason(reason, false);
        }
        catch (RemoteException e)
        {
            Logger.errorWithException("ArgumentDialog", "Could not send check-in " + reason, e);
        }
    }

    /**
     * Adds the subtitle, detail and neutral button to the two-button layout, styled like the
     * layout's description and buttons.
     */
    private void buildViews()
    {
        contentView = rootLayout;
        messageView = descriptionView;
        buttonLayout = (LinearLayout) leftButton.getParent();

        subtitleView = createText(descriptionView);
        rootLayout.addView(subtitleView, rootLayout.indexOfChild(titleView) + 1);

        detailView = createText(descriptionView);
        rootLayout.addView(detailView, rootLayout.indexOfChild(descriptionView) + 1);

        neutralButton = createText(leftButton);
        neutralButton.setGravity(Gravity.CENTER);
        neutralButton.setTypeface(leftButton.getTypeface());
        neutralButton.setClickable(true);
        neutralButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                leftButton.getLayoutParams().height));
        rootLayout.addView(neutralButton, rootLayout.indexOfChild(buttonLayout) + 1);
    }

    private TextView createText(TextView style)
    {
        TextView view = new TextView(getActivity());
        view.setTextColor(style.getTextColors());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getTextSize());
        view.setVisibility(View.GONE);
        return view;
    }

    private static void setText(TextView view, CharSequence text)
    {
        if (TextUtils.isEmpty(text))
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }
}
