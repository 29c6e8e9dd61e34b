package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnovel.android.da.R;

/**
 * The Force Update dialog of the Data Buffer service.
 * 
 * The dialog cannot be dismissed by touching outside of it.  The user has to click the update button.
 */
public final class DataBufferForceUpdateDialog extends BaseDialogFragment
{
	/*************** Statics **************/
    /**
     * Creates the dialog showing the given message.
     */
	public static DataBufferForceUpdateDialog newInstance(String message)
	{
		DataBufferForceUpdateDialog dialog = (DataBufferForceUpdateDialog) BaseDialogFragment.createWithOrientation(
				DialogType.DataBufferForceUpdateDialog,
				1,
				null);
		Bundle bundle	= dialog.getArguments();
		bundle.putString("arg_message", message);
		dialog.setArguments(bundle);

		return dialog;
	}
	
	
	/*************** Fragment Lifecycle ***************/
    @Override
    public final void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog		= super.onCreateDialog(savedInstanceState);
        
        // A missing or empty message keeps whatever body text the layout already defines.
        String message;
        // read the message from the arguments, if one was passed
        if (getArguments() != null && getArguments().containsKey("arg_message"))
		{
            message = getArguments().getString("arg_message");
        }
		else
		{
			message = "";
        }

        // The no-title feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_data_buffer_force_update);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // This only blocks outside touches. The dialog stays cancelable in other ways because
        // setCancelable is not changed here.
        dialog.setCanceledOnTouchOutside(false);
        // Applied after the content view is set so that it replaces the default width.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.findViewById(R.id.btn_update);
        
        if(message != null && !message.isEmpty())
		{
        	TextView text	= (TextView) dialog.findViewById(R.id.body_text);
        	text.setText(message);
        }
        
        dialog.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
			{
            	// Update only removes this dialog's listener from the delegate and does not
            	// dismiss the dialog itself.
            	DataBufferForceUpdateDialog.this.onUpdateClicked();
            }
        });
        
        return dialog;
    }


	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
	
	/*************** Interface Methods **************/
	/**
	 * Called when the Update button is selected
	 */
	public final void onUpdateClicked()
	{
		if (delegate != null)
		{
			delegate.removeDialogListener(this);
		}
	}

}
