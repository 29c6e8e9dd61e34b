/*
 * Shows a user name for confirmation in a dialog with a left button that only closes it and a
 * right button that closes it and passes the name to the attached activity. newInstance stores the
 * name in the fragment arguments under userNameArgKey, and onCreateDialog reads it back,
 * preferring the saved state after recreation. onCreateDialog also wires both buttons and fills
 * the header. onSaveInstanceState writes the name again so a recreated dialog shows the same one.
 * The right button reaches the activity through the listener captured in onAttach.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.StatusTextCallbacks;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;

/**
 * Shows the user's name for confirmation; confirming passes it to the attached activity through
 * StatusTextCallbacks.onDeviceNameConfirmed.
 */
public final class DeviceNameDialog extends BaseDialogFragment
{
    /**
     * One key serves both the arguments and the saved state, so onCreateDialog reads the name the
     * same way in either case.
     */
    public static String userNameArgKey = "USER_NAME_INPUT";

    private CustomTypeFaceButton leftButton;
    private CustomTypeFaceButton rightButton;
    private TextView headerText;
    private TextView subtextText;
    private LinearLayout contentContainer;

    /**
     * Assigned in onAttach only when the activity implements StatusTextCallbacks.
     */
    StatusTextCallbacks listener;
    String userName;

    public static DeviceNameDialog newInstance( String userName ) {

        // No bundle is passed here, so the name is added to the arguments that
        // createWithOrientation already attached; this relies on those arguments being non-null.
        DeviceNameDialog fragment = (DeviceNameDialog) DeviceNameDialog.createWithOrientation( DialogType.SharedPlanEnterNameDialog, Configuration.ORIENTATION_PORTRAIT, null );
        Bundle args = fragment.getArguments();
        args.putString( userNameArgKey, userName );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        dialog = super.onCreateDialog( savedInstanceState );
        // Must come before setContentView on the next step, because Android rejects window feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView( R.layout.onboarding_shared_name_set );
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        dialogWindow.setGravity( Gravity.CENTER_VERTICAL );
        // A touch outside the window does not cancel the dialog; the buttons close it.
        dialog.setCanceledOnTouchOutside( false );
        dialogWindow.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT );
        // On first creation savedInstanceState is null and the arguments from newInstance are
        // used; after recreation the value written by onSaveInstanceState under the same key is
        // used.
        Bundle savedInstance = (null != savedInstanceState) ? savedInstanceState : getArguments();
        userName = savedInstance.getString( userNameArgKey );

        leftButton = (CustomTypeFaceButton) dialog.findViewById( R.id.left_button );
        rightButton = (CustomTypeFaceButton) dialog.findViewById( R.id.right_button );
        headerText = (TextView) dialog.findViewById( R.id.header_text_view );
        subtextText = (TextView) dialog.findViewById( R.id.header_subtext_text_view );
        contentContainer = (LinearLayout) dialog.findViewById( R.id.content_container );

        leftButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dialog.dismiss();
            }
        } );
        rightButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The dialog is dismissed first, so the activity receives the name after the
                // dialog has started closing.
                dialog.dismiss();
                listener.onDeviceNameConfirmed( userName );
            }
        } );

        contentContainer.setBackgroundColor( RowViewFactory.resolveThemeAttribute( getActivity(), R.attr.color_warning ) );

        // userName fills the first format specifier of the localized string; if the string has
        // none, String.format drops the name.
        headerText.setText( String.format( getResources().getString( R.string.OnBoarding_Shared_Alert_UserNameIs ), userName ) );
        subtextText.setText( getResources().getString( R.string.OnBoarding_Shared_Alert_UserNameIsSubtitle ) );

        return dialog;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putString( userNameArgKey, userName );
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        try {
            // If the cast fails, the exception is swallowed and listener keeps its previous value.
            listener = (StatusTextCallbacks) activity;
        } catch ( Exception e ) {
            // Activity doesn't implement the interface
        }
    }

}
