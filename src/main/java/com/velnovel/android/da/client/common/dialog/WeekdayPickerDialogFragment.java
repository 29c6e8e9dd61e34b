package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.velnovel.android.da.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * Lets the user pick the weekday a weekly plan starts on. The list runs Sunday to Saturday;
 * selectedDay is the checked position (0 = Sunday) and the listener gets the day as 1 (Sunday) to
 * 7 (Saturday).
 */
public final class WeekdayPickerDialogFragment extends DialogFragment
{
    /**
     * Receives the picked weekday.
     */
    public interface OnWeekdaySetListener
    {
        void onWeekdaySet(int weekDay);
    }

    /**
     * A screen that opens the picker and takes its result.
     */
    public interface OnWeekdaySelectedListener extends OnWeekdaySetListener
    {
    }

    /** Checked position, 0 (Sunday) to 6 (Saturday); -1 checks none */
    public int selectedDay = -1;

    /** Set by the caller; with none, a pick only closes the dialog */
    public OnWeekdaySetListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // getWeekdays is indexed by Calendar.SUNDAY (1) to Calendar.SATURDAY (7); index 0 is empty.
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        String[] items = Arrays.copyOfRange(weekdays, 1, 8);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.PlanConfigScreen_Plan_Start)
                .setSingleChoiceItems(items, selectedDay, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selectedDay = which;
                        if (listener != null)
                        {
                            listener.onWeekdaySet(which + 1);
                        }
                        dismiss();
                    }
                })
                .create();
    }
}
