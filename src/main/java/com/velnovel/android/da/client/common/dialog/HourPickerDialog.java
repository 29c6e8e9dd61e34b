/*
 * Shows a wheel of hour labels with the hour of a start date preselected. newInstance stores the
 * date's epoch millis under StartDate in the arguments. onCreateDialog reads them back, preferring
 * a saved state that holds the key, and takes the labels from the host activity that onAttach
 * casts to StringListProvider. Both buttons close the dialog.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.StringListProvider;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.da.common.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Dialog for picking an hour of the day.
 */
public final class HourPickerDialog extends BaseDialogFragment
{
	//region Fields
	private StringListProvider listener;
    /**
     * Rebuilt on every onCreateDialog from the stored millis.
     */
    private Date startDate;
	//endregion

	/* public methods */
    public static HourPickerDialog newInstance(Date startDate) {
		// Adds the date to the arguments bundle created by the base factory, which locks the
		// dialog to portrait.
		HourPickerDialog hourPickerDialog = (HourPickerDialog) BaseDialogFragment.createWithOrientation(DialogType.HourPickerDialog, Configuration.ORIENTATION_PORTRAIT, null);
		Bundle arguments = hourPickerDialog.getArguments();
		arguments.putLong("StartDate", startDate.getTime());
		hourPickerDialog.setArguments(arguments);
		return hourPickerDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Falls back to the arguments when there is no saved state or it lacks StartDate.
        if(savedInstanceState == null || !savedInstanceState.containsKey("StartDate")){
        	savedInstanceState = this.getArguments();
        }
		this.startDate = new Date(savedInstanceState.getLong("StartDate"));
		// Relies on onAttach having stored the activity as listener; that runs before
		// onCreateDialog.
		final List<String> hoursSelectionList = (List<String>) this.listener.getHourLabels();
		
		
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hour_picker);
        
        final NumberPicker numberPicker = (NumberPicker)dialog.findViewById(R.id.number_picker);
        // Blocks focus on the picker's inner views, so its text field can't take input.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMinValue(0);
        // Indices run from 0 to one less than the label count. For example, 24 labels give 0..23.
        numberPicker.setMaxValue(hoursSelectionList.size()-1);
        numberPicker.setDisplayedValues(hoursSelectionList.toArray(new String[hoursSelectionList.size()]));
        Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
        // Hour 5 selects index 4, so index 0 stands for hour 1.
        numberPicker.setValue(cal.get(Calendar.HOUR_OF_DAY) - 1);

        CustomTypeFaceButton setButton = (CustomTypeFaceButton)dialog.findViewById(R.id.button_set);
        CustomTypeFaceButton dismissButton = (CustomTypeFaceButton)dialog.findViewById(R.id.button_dismiss);

        setButton.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				numberPicker.getValue();
				dialog.dismiss();				
			}
		});

        dismissButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        return dialog;
    }
    
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// A host that isn't a StringListProvider is only logged, and listener keeps its
			// previous value.
			listener = (StringListProvider) activity;
		}
		catch (ClassCastException e)
		{
			Logger.error("DatePickerDialogFragment", "Underlying class must implement IDatePickerDialogFragment interface");
		}
	}
}
