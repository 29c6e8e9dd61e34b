/*
 * Shows a full-screen-flagged success message after a Data Buffer redeem. It can be left only
 * through its own button, because touches outside are ignored. The button dismisses the dialog,
 * which runs onDismiss: the base class notifies the listener, then the handler's queue is cleared.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.velnovel.android.da.R;

/**
 * The dialog shown to the user after a successful Data Buffer redeem.
 * 
 * The dialog cannot be dismissed by touching outside of it.  The user has to click the button
 * to get out of the dialog window.
 */
public final class DataBufferSuccessfulRedeemDialog extends BaseDialogFragment {
	
	private LayoutInflater layoutInflater;
    /**
     * Created when the fragment is constructed, so it is bound to the thread that constructs it.
     */
    private Handler handler = new Handler();

	/*************** Fragment Lifecycle ***************/
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        layoutInflater = getActivity().getLayoutInflater();
    }


    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog		= super.onCreateDialog(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android rejects the feature
        // request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_data_buffer_succesfull_redeem);
        // FLAG_FULLSCREEN hides the status bar while this window is shown.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        dialog.findViewById(R.id.btn_gotit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Dismisses through the dialog field that the base onCreateDialog set, which leads
                // to onDismiss and the listener callback.
                DataBufferSuccessfulRedeemDialog.this.dialog.dismiss();
            }
        });

        return dialog;
    }


	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// A null token removes every pending callback and message on this handler, so nothing
		// queued on it runs after the dialog has closed.
		handler.removeCallbacksAndMessages(null);
	}
	
}
