package com.velnovel.android.da.client.common.dialog;

/**
 * Header / sub-header / message dialog with a negative (left) and a positive (right) button.
 * Subclasses fill it in initViews, which runs at the end of configureDialog.
 */
public abstract class TwoButtonDialog extends ArgumentDialog
{
    @Override
    public void configureDialog()
    {
        super.configureDialog();

        initViews();
    }

    /**
     * Fills the views; subclasses call super, then prepareViews, then the setters.
     */
    public void initViews()
    {
        // The base has nothing to add to the defaults of configureDialog.
    }

    /**
     * Empties the dialog before the subclass sets its texts and buttons.
     */
    protected final void prepareViews()
    {
        initializeLayout();
    }

    public final void setHeader(CharSequence text)
    {
        setTitle(text);
    }

    public final void setSubHeader(CharSequence text)
    {
        setSubtitle(text);
    }
}
