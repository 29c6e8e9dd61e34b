/*
 * Stand-in for the day-of-month picker dialog that the app shipped inside its copy of the
 * material date/time picker library (package com.wdullaer.materialdatetimepicker.date, shrunk
 * name c). The served library (3.6.4) has no such dialog. Only what BaseSetPlanFragment calls:
 * the factory a(listener, labels, day), the callback field a, k() for the dark theme, and the
 * two callback interfaces. It lists the days 1 to 31 with their labels and reports the one tapped.
 */
package com.wdullaer.materialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class c_2 extends DialogFragment {

    /** Told about the day that was picked. */
    public interface a_2 {
        void a(c_2 view, int day);
    }

    /** Gives the label shown for a day. */
    public interface b_2 {
        String b(int day);
    }

    public a_2 a;
    private b_2 labels;
    private int selectedDay;
    private boolean darkTheme;

    public static c_2 a(a_2 listener, b_2 labels, int day) {
        final c_2 dialog = new c_2();
        dialog.a = listener;
        dialog.labels = labels;
        dialog.selectedDay = day;
        return dialog;
    }

    /** Dark theme. */
    public void k() {
        darkTheme = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = new String[31];
        for (int day = 1; day <= 31; day++) {
            items[day - 1] = labels != null ? labels.b(day) : String.valueOf(day);
        }
        return new AlertDialog.Builder(getActivity(), darkTheme ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setSingleChoiceItems(items, selectedDay - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        selectedDay = which + 1;
                        if (a != null) {
                            a.a(c_2.this, selectedDay);
                        }
                        dismiss();
                    }
                })
                .create();
    }
}
