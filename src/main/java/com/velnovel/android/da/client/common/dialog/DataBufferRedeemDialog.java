/*
 * Shows the redeem confirmation for one Data Buffer store item. newInstance puts the item into the
 * arguments as a Parcelable, and onCreateDialog reads it back, picks a data or credit template,
 * fills in the price and title, and wires the redeem and cancel buttons to this fragment. onClick
 * then passes the choice to the listener activity.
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
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;

/**
 * This dialog is displayed when the user click on the redeem button of Storeitem
 *
 */
public final class DataBufferRedeemDialog extends BaseDialogFragment implements View.OnClickListener {

	/*************** Statics **************/
    /**
     * Creates the dialog for the given store item.
     * @param storeItem StoreItem Object
     * @return An instance of DataBufferRedeemDialog
     */
	public static DataBufferRedeemDialog newInstance(StoreItem storeItem) {
		DataBufferRedeemDialog dialog = (DataBufferRedeemDialog) BaseDialogFragment.createWithOrientation(
				DialogType.DataBufferRedeemDialog,
				1,
				null);
		Bundle bundle = dialog.getArguments();
		bundle.putParcelable("argument.store.item", storeItem);
		dialog.setArguments(bundle);

		return dialog;
	}
	
	
	/*************** Fragment Lifecycle ***************/
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Reads the raw fragment arguments rather than getArgumentsBundle, so the item always
        // comes from newInstance. Both the item and its type must be non-null for the next lines.
        storeItem = getArguments().getParcelable("argument.store.item");
        
        // requestWindowFeature has to run before setContentView, or Android rejects the feature
        // request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_data_buffer_redeem);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Only a type exactly equal to "data" selects the data template; any other value, such as
        // "credit", selects the credit one.
        int dialogMessageTemplate = storeItem.getType().equals("data") ? R.string.DataBuffer_Store_ItemDialog_Data_Description : R.string.DataBuffer_Store_ItemDialog_Credit_Description;
        // The price is turned into text and passed as the first format argument, with the title as
        // the second; for example, price 50 and title "1 GB" fill the template as "50" and "1 GB".
        String message =  getString(dialogMessageTemplate, String.valueOf(storeItem.getPrice()), storeItem.getTitle());

        TextView text	= (TextView) dialog.findViewById(R.id.body_text);
    	text.setText(message);
    	
        TextView buyButton = (TextView) dialog.findViewById(R.id.redeem);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel);
        buyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return dialog;
    }


	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}

    /*************** Interface Methods **************/
	@Override
	public final void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.redeem:
				if (delegate != null)
				{
					// Redeem hands control to the listener but leaves the dialog open; only the
					// cancel path dismisses it here.
					delegate.removeDialogListener(this);
				}
				break;
			case R.id.cancel:
				if (delegate != null)
				{
					delegate.notifyDialogDismissed(this);
					// The field dialog refers to the same object as the local dialog in
					// onCreateDialog, because the base class stores the Dialog it creates. Without
					// a listener, cancel neither notifies nor dismisses.
					dialog.dismiss();
				}
				break;
		}
	}

	private StoreItem storeItem;
}
