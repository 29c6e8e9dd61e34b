/*
 * Offers the Data Buffer white list tutorial, with one button to open it and one to skip it.
 * onCreateDialog builds the untitled layout, fills in the caption and points both buttons at
 * onClick, which reports the choice to the listener and dismisses the dialog. onStart and onStop
 * record a page start and a matching page end for this screen each time the dialog becomes visible
 * and then hidden.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.utils.PageTracker;

/**
 * The dialog offering the Data Buffer white list tutorial.
 * 
 * The user can go to the tutorial or skip it.
 */
public final class DataBufferWhiteListTutorialDialog extends BaseDialogFragment implements View.OnClickListener {
	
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

        // requestWindowFeature has to run before setContentView, or Android rejects the feature
        // request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_data_buffer_whitelist_tutorial);

        // Width fills the screen and height fits the content; this is set after setContentView so
        // it applies to the inflated layout.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TextView text	= (TextView) dialog.findViewById(R.id.body_text);
    	text.setText(getString(R.string.DataBuffer_WhiteList_Dialog_Caption));

        TextView tutorialButton = (TextView)dialog.findViewById(R.id.go_to_tutorial);
        TextView skipButton = (TextView)dialog.findViewById(R.id.skip_tutorial);
        tutorialButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);


        return dialog;
    }


	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
	
	
	@Override
	public final void onClick(View v) 
	{
		// Go to tutorial has the delegate open the tutorial, skip reports the dismissal; both then
		// close the dialog. Without a delegate, neither button does anything.
		switch (v.getId())
		{
			case R.id.go_to_tutorial:
				if (delegate != null){
					delegate.removeDialogListener(this);
					// Dismissing through the dialog field ends in onDismiss, so the listener also
					// receives onDialogClosed after removeDialogListener.
					dialog.dismiss();
				}
				break;
			case R.id.skip_tutorial:
				if (delegate != null){
					delegate.notifyDialogDismissed(this);
					dialog.dismiss();
				}
				break;
		}		
	}
	
	@Override
    public final void onStart()
    {
        super.onStart();
        // getActivity returns null when the fragment is detached, so tracking is skipped then
        // instead of failing.
        if (getActivity() != null)
        {
            PageTracker.trackPageStart(getActivity(), Screen.DataBufferWhiteListDialog);
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        if (getActivity() != null)
        {
            // Matches the trackPageStart call in onStart, so each visible period is recorded as
            // one start and one end.
            PageTracker.trackPageEnd(getActivity(), Screen.DataBufferWhiteListDialog);
        }
    }

}
