/*
 * Builds a debug screen where a tester enters synthetic usage: domestic and roaming data, voice
 * minutes, texts and a period length. It then sends all of it as one broadcast. onCreate inflates
 * the form and wires each row's title, unit dropdown and default value into the fields. The
 * generate button's click handler reads those fields only when clicked, so every field is assigned
 * by then. The handler converts the period to days and the amounts through parseAmount, then packs
 * them into a comma-separated extra. A second button opens the system date settings, which lets
 * the tester shift the device clock the period is measured from.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.view.IcomoonIconButton;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.Logger;

import java.util.Calendar;
import java.util.Locale;

/**
 * Each field points at a child of a reused row layout, found by the shared ids title, dropdown,
 * edit_text and unit. The IcomoonIconButton fields carry their current unit in their view tag
 * rather than in their text.
 */
public class DebugDataGenerationActivity extends DrawerActivity {
    private IcomoonIconButton periodUnitButton;
    private IcomoonIconButton dataUnitButton;
    private EditText periodCountEdit;
    private CheckBox startToDayCheckBox;
    private EditText domesticDataEdit;
    private EditText roamingDataEdit;
    private EditText voiceMinutesEdit;
    private EditText longDistanceMinutesEdit;
    private EditText textMessagesEdit;
    private EditText longDistanceTextsEdit;
    private EditText roamingVoiceMinutesEdit;
    private EditText roamingTextsEdit;
    private IcomoonIconButton roamingUnitButton;

    public DebugDataGenerationActivity() {
        super(R.string.OK, true, true, R.layout.phone_layout_empty, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout contentFrame = (LinearLayout) findViewById(R.id.content_frame);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflating with attachToRoot false and then calling addView lets the form take its layout
        // params from the LinearLayout, while the returned view is the inflated form itself.
        contentFrame.addView(layoutInflater.inflate(R.layout.debug_date_gen, contentFrame, false));
        ((Button) findViewById(R.id.btn_generate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean startToday = startToDayCheckBox.isChecked();
                // The unit passed to parseBytes comes from the dropdown's tag, which is set in
                // onCreate and changed by the popup menu, not from the text shown on the button.
                long domesticBytes = BinaryUnitType.parseBytes(domesticDataEdit.getText().toString(), (BinaryUnitType) dataUnitButton.getTag());
                long roamingBytes = BinaryUnitType.parseBytes(roamingDataEdit.getText().toString(), (BinaryUnitType) roamingUnitButton.getTag());
                // The period count must be a plain integer. An empty or non-numeric value is
                // logged here and no broadcast is sent.
                int period;
                try {
                    period = Integer.parseInt(periodCountEdit.getText().toString());
                } catch (NumberFormatException ex) {
                    Logger.errorWithException("DebugDataGen", ex.getMessage(), ex);
                    return;
                }
                // Convert the chosen period into a number of days
                switch ((String) periodUnitButton.getTag()) {
                    case "weeks":
                        period *= 7;
                        break;
                    case "months":
                        // Counts back from today: the days already elapsed in the current month,
                        // plus the full length of each of the preceding months. If today is March
                        // 15 in a non-leap year and months is 3, the result is 14 + 28 (Feb) + 31
                        // (Jan) + 31 (Dec) = 104.
                        int months = period;
                        Calendar calendar = Calendar.getInstance();
                        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                        period = 0;
                        // On the 1st, no days of the current month have elapsed, so period stays 0
                        // and the calendar is already on day 1.
                        if (dayOfMonth != 1) {
                            period = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        // Stepping back one day from the 1st lands on the last day of the previous
                        // month. The loop then starts counting from that month, not the current
                        // one.
                        calendar.add(Calendar.DAY_OF_YEAR, -1);
                        for (; months > 0; months--) {
                            // getActualMaximum respects leap years and month lengths. Adding a
                            // negative month keeps the calendar inside the target month even when
                            // the day must be clamped, for example March 31 becomes February 28.
                            period += calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            calendar.add(Calendar.MONTH, -1);
                        }
                        break;
                }
                // Every amount falls back to 0 on bad input, unlike the period, which aborts the
                // whole send. Minute fields are multiplied by 60 inside parseAmount.
                int talkMinutes = parseAmount(voiceMinutesEdit, true);
                int texts = parseAmount(textMessagesEdit, false);
                int roamingMinutes = parseAmount(roamingVoiceMinutesEdit, true);
                int roamingTexts = parseAmount(roamingTextsEdit, false);
                int longDistanceMinutes = parseAmount(longDistanceMinutesEdit, true);
                int longDistanceTexts = parseAmount(longDistanceTextsEdit, false);

                Intent debugIntent = new Intent("com.velnovel.android.da.DEBUG_COMMANDS");
                final int SUB_TASK_DATA_GEN = 6;
                debugIntent.putExtra("secure_code", "SECURE_CODE_PLACEHOLDER");
                debugIntent.putExtra("debug_cmd_id", 22);
                debugIntent.putExtra("sub_task_id", SUB_TASK_DATA_GEN);
                // The order here is period, domestic bytes, roaming bytes, talk, roaming and
                // long-distance minutes, then the three text counts, then the start-today flag as
                // 1 or 0. This differs from the order the values are read above, so any change
                // must keep both sides aligned. Locale.US keeps the digits ASCII whatever the
                // device locale.
                debugIntent.putExtra("sub_task_extra", String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d", period, domesticBytes, roamingBytes, talkMinutes, roamingMinutes, longDistanceMinutes, texts, roamingTexts, longDistanceTexts, startToday ? 1 : 0));
                sendBroadcast(debugIntent);
            }
        });

        ((Button) findViewById(R.id.btn_date_settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
            }
        });

        ((TextView) findViewById(R.id.row_data_limit_domestic).findViewById(R.id.title)).setText("Data to generate");
        dataUnitButton = (IcomoonIconButton) findViewById(R.id.row_data_limit_domestic).findViewById(R.id.dropdown);
        dataUnitButton.setText("GB");
        dataUnitButton.setTag(BinaryUnitType.Gibibyte);
        domesticDataEdit = (EditText) findViewById(R.id.row_data_limit_domestic).findViewById(R.id.edit_text);
        domesticDataEdit.setText("6");
        domesticDataEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final PopupMenu dataUnitMenu = new PopupMenu(this, dataUnitButton);
        dataUnitMenu.getMenu().add("MB");
        dataUnitMenu.getMenu().add("GB");
        dataUnitMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dataUnitButton.setText(item.getTitle().toString());
                // Any title other than "MB" maps to Gibibyte. The tag, not the button text, is
                // what the generate handler reads.
                dataUnitButton.setTag(item.getTitle().toString().equals("MB") ? BinaryUnitType.Mebibyte : BinaryUnitType.Gibibyte);
                return false;
            }
        });
        dataUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataUnitMenu.show();
            }
        });

        ((TextView) findViewById(R.id.row_data_limit_roaming).findViewById(R.id.title)).setText("Data to generate");
        roamingUnitButton = (IcomoonIconButton) findViewById(R.id.row_data_limit_roaming).findViewById(R.id.dropdown);
        roamingUnitButton.setText("GB");
        roamingUnitButton.setTag(BinaryUnitType.Gibibyte);
        roamingDataEdit = (EditText) findViewById(R.id.row_data_limit_roaming).findViewById(R.id.edit_text);
        roamingDataEdit.setText("3");
        roamingDataEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final PopupMenu roamingUnitMenu = new PopupMenu(this, roamingUnitButton);
        roamingUnitMenu.getMenu().add("MB");
        roamingUnitMenu.getMenu().add("GB");
        roamingUnitMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                roamingUnitButton.setText(item.getTitle().toString());
                // Mirrors the domestic menu, so MB picks Mebibyte and anything else picks
                // Gibibyte.
                roamingUnitButton.setTag(item.getTitle().toString().equals("MB") ? BinaryUnitType.Mebibyte : BinaryUnitType.Gibibyte);
                return false;
            }
        });
        roamingUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roamingUnitMenu.show();
            }
        });


        ((TextView) findViewById(R.id.row_voice_limit).findViewById(R.id.title)).setText("Voice minutes to generate");
        ((TextView) findViewById(R.id.row_voice_limit).findViewById(R.id.unit)).setText("minutes");
        voiceMinutesEdit = (EditText) findViewById(R.id.row_voice_limit).findViewById(R.id.edit_text);
        voiceMinutesEdit.setText("1000");
        voiceMinutesEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        ((TextView) findViewById(R.id.row_voice_limit_long_distance).findViewById(R.id.title)).setText("Long distance minutes");
        ((TextView) findViewById(R.id.row_voice_limit_long_distance).findViewById(R.id.unit)).setText("minutes");
        longDistanceMinutesEdit = (EditText) findViewById(R.id.row_voice_limit_long_distance).findViewById(R.id.edit_text);
        longDistanceMinutesEdit.setText("100");
        longDistanceMinutesEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        ((TextView) findViewById(R.id.row_text_limit).findViewById(R.id.title)).setText("Text messages to generate");
        ((TextView) findViewById(R.id.row_text_limit).findViewById(R.id.unit)).setText("texts");
        textMessagesEdit = (EditText) findViewById(R.id.row_text_limit).findViewById(R.id.edit_text);
        textMessagesEdit.setText("1000");
        textMessagesEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        ((TextView) findViewById(R.id.row_text_limit_long_distance).findViewById(R.id.title)).setText("Long distance messages");
        ((TextView) findViewById(R.id.row_text_limit_long_distance).findViewById(R.id.unit)).setText("texts");
        longDistanceTextsEdit = (EditText) findViewById(R.id.row_text_limit_long_distance).findViewById(R.id.edit_text);
        longDistanceTextsEdit.setText("100");
        longDistanceTextsEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);


        ((TextView) findViewById(R.id.row_voice_limit_roaming).findViewById(R.id.title)).setText("Voice minutes to generate");
        ((TextView) findViewById(R.id.row_voice_limit_roaming).findViewById(R.id.unit)).setText("minutes");
        roamingVoiceMinutesEdit = (EditText) findViewById(R.id.row_voice_limit_roaming).findViewById(R.id.edit_text);
        roamingVoiceMinutesEdit.setText("100");
        roamingVoiceMinutesEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        ((TextView) findViewById(R.id.row_text_limit_roaming).findViewById(R.id.title)).setText("Text messages to generate");
        ((TextView) findViewById(R.id.row_text_limit_roaming).findViewById(R.id.unit)).setText("texts");
        roamingTextsEdit = (EditText) findViewById(R.id.row_text_limit_roaming).findViewById(R.id.edit_text);
        roamingTextsEdit.setText("100");
        roamingTextsEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        ((TextView) findViewById(R.id.row_data_period).findViewById(R.id.title)).setText("Period to generate");
        periodUnitButton = (IcomoonIconButton) findViewById(R.id.row_data_period).findViewById(R.id.dropdown);
        periodUnitButton.setText("months");
        // The period tag is a plain string, and the menu below copies item titles straight into
        // it. The switch in the generate handler compares against these exact strings, so renaming
        // a menu title changes how the period is converted.
        periodUnitButton.setTag("months");
        periodCountEdit = (EditText) findViewById(R.id.row_data_period).findViewById(R.id.edit_text);
        periodCountEdit.setText("3");
        periodCountEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        final PopupMenu periodUnitMenu = new PopupMenu(this, periodUnitButton);
        periodUnitMenu.getMenu().add("days");
        periodUnitMenu.getMenu().add("weeks");
        periodUnitMenu.getMenu().add("months");
        periodUnitMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                periodUnitButton.setText(item.getTitle().toString());
                // An unrecognised title would fall through the switch and be treated as days.
                periodUnitButton.setTag(item.getTitle().toString());
                return false;
            }
        });
        periodUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                periodUnitMenu.show();
            }
        });
        // The checkbox gets no default here, so its initial state comes from the layout.
        startToDayCheckBox = (CheckBox) findViewById(R.id.cb_start_today);
    }

    /**
     * Converts one edit field to an int for the broadcast. Empty or non-numeric text is logged and
     * counted as 0 rather than stopping the send. When minutes is true the value is multiplied by
     * 60, so an entry of 5 yields 300, and an invalid minutes entry still yields 0.
     */
    private static int parseAmount(EditText edit, boolean minutes) {
        int amount = 0;
        try {
            amount = Integer.parseInt(edit.getText().toString());
        } catch (NumberFormatException ex) {
            Logger.errorWithException("DebugDataGen", ex.getMessage(), ex);
        }
        if (minutes) {
            return amount * 60;
        } else {
            return amount;
        }
    }
}
