/*
 * Static helpers for views, text and dates used across the client screens. Date helpers format
 * through LocalizedDateFormats with the default locale, and getHourLabels feeds setupHourPicker so
 * that each picker index equals the hour of day. Text helpers first lay colour and typeface spans
 * over the whole text, then add accent spans on each literal match through applyColorSpans and
 * applyTypefaceSpans, which return new copies. Input helpers install DecimalFilter or
 * MaxLengthFilter and hide the soft keyboard, which needs the context to be an Activity. Plan
 * helpers map PlanModeTypeEnum to title and icon strings.
 */
package com.velnovel.android.da.client.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.view.CustomTypefaceSpan;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.IntervalDates;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Helper class which provides utility methods for generating and manipulating views
 *
 */
public final class ViewHelper {

    /** Duration of various animations */
    public static long ANIMATION_DURATION = 200;



    /** Set the specified date to a given hour */
    public static Date truncateToHour(Date date, int hour) {
        // Keeps the date's day in the default time zone and replaces the time. The hour is taken
        // modulo 24, then floored at 0: 25 becomes 1, while -3 stays -3 after % and so becomes 0.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, Math.max(0, hour % 24));
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static void setupHourPicker(Context context, final NumberPicker hourPicker) {
        // Blocking descendant focus keeps the picker's own text field from taking focus.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        final List<String> hours = getHourLabels();
        final String[] values = hours.toArray(new String[hours.size()]);
        hourPicker.setMinValue(0);
        // Values run from 0 to 23, so the selected value is the hour of day for the list from
        // getHourLabels.
        hourPicker.setMaxValue(hours.size() - 1);
        hourPicker.setDisplayedValues(values);
        hourPicker.setTextColor(RowViewFactory.resolveThemeAttribute(context, R.attr.color_text_default));
    }

    /** Formats the day of the week for the given date. */
    public static String formatDayOfWeek(Date date) {
        // The "EEEE" pattern gives the full weekday name, for example Monday in an English locale.
        DateFormat dateFormat = (DateFormat) LocalizedDateFormats.getFormat("EEEE", Locale.getDefault());
        return dateFormat.format(date);
    }

    /** Format short date for the given locale */
    public static String formatShortDate(Date date) {
        DateFormat dateFormat = (DateFormat) LocalizedDateFormats.getFormat("MMM d, yyyy", Locale.getDefault());
        return dateFormat.format(date);
    }

    /** Return a list of 24 hour labels for the default locale */
    public static List<String> getHourLabels() {
        // The format is cloned so that setting the UTC calendar below changes only this copy, not
        // the object getFormat returned.
        SimpleDateFormat dateFormat = (SimpleDateFormat) LocalizedDateFormats.getFormat("h", Locale.getDefault()).clone();
        // Formatting in UTC keeps each label equal to its loop hour, unaffected by the device time
        // zone or daylight saving.
        Calendar calendar = IntervalDates.getUtcCalendar();
        List<String> hours = new ArrayList<>();
        dateFormat.setCalendar(calendar);
        for (int currentHour = 0; currentHour < 24; ++currentHour) {
            calendar.set(Calendar.HOUR_OF_DAY, currentHour);
            // With a plain "h" pattern, hour 0 gives "12" and hour 13 gives "1", so the labels
            // repeat across the two halves of the day.
            hours.add(dateFormat.format(calendar.getTime()));
        }
        return hours;
    }

    /** Share a group PIN for a shared plan */
    public static void sharePlanPin(Context context, String pin) {
        // Locale.ROOT makes the upper-casing independent of the device locale, so the PIN in the
        // link and in the message is identical on every device.
        String url = String.format("https://pins.example/sharepin?group_pin=%s", pin.toUpperCase(Locale.ROOT));
        // The message resource receives the link as its first argument and the PIN as its second.
        String message = String.format(context.getResources().getString(R.string.SharePlan_SharePin_Message), url, pin.toUpperCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.SharePlan_SharePin_Subject));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // The intent is started directly rather than through a chooser, and any
        // ActivityNotFoundException reaches the caller.
        context.startActivity(intent);
    }

    /** Style the first TextView as the selected toggle button and the second as the unselected one */
    public static void styleToggleButtons(TextView leftTab, TextView rightTab) {
        final Context context = leftTab.getContext();
        // The Boolean tags record which tab is selected: true for the left tab, false for the
        // right.
        leftTab.setTag(true);
        leftTab.setTextColor(RowViewFactory.resolveThemeAttribute(context, R.attr.color_primary_1_inverted));
        leftTab.setBackgroundColor(RowViewFactory.resolveThemeAttribute(context, R.attr.color_primary_1));

        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rightTab.setBackground(RowViewFactory.getThemeDrawable(context, R.attr.onboarding_button_border));
        } else {
            //noinspection deprecation
            rightTab.setBackgroundDrawable(RowViewFactory.getThemeDrawable(context, R.attr.onboarding_button_border));
        }
        rightTab.setTag(false);
        rightTab.setTextColor(RowViewFactory.resolveThemeAttribute(context, R.attr.color_primary_1));
    }

    public static void hideKeyboardOnDone(final EditText editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true only for Done consumes that action; other actions keep their
                // default handling.
                boolean done = actionId == EditorInfo.IME_ACTION_DONE;
                if (done) {
                    // hideKeyboard casts this context to Activity, so the EditText must belong to
                    // an Activity context.
                    hideKeyboard(editText.getContext());
                    editText.clearFocus();
                }
                return done;
            }
        });
    }

    public static void setMaxLengthFilter(EditText editText) {
        InputFilter[] limit = new InputFilter[]{
                new MaxLengthFilter(MAX_LENGTH)
        };
        // setFilters replaces any filters already on the field. MAX_LENGTH is read at call time,
        // so changing it affects only later calls.
        editText.setFilters(limit);
    }

    public static void setDecimalFilter(EditText editText, int maxWholeNumbers) {
        final DecimalFilter decimalFilter = new DecimalFilter(maxWholeNumbers);
        InputFilter[] limit = new InputFilter[]{
                decimalFilter
        };
        // This also replaces existing filters; the whole-number limit is fixed in the filter at
        // the moment this runs.
        editText.setFilters(limit);

    }

    /**
     * Public and mutable; setMaxLengthFilter reads it each time it runs.
     */
    public static int MAX_LENGTH = 4;

    public static void hideKeyboard(Context context) {
        // The cast throws ClassCastException when the context is not an Activity, for example an
        // application context.
        Activity activity=(Activity)context;
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each link of the chain is checked because there may be no focused view, in which case
        // nothing is hidden.
        if (activity!=null && activity.getWindow()!=null && activity.getWindow().getCurrentFocus()!=null && activity.getWindow().getCurrentFocus().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    /** Format text so that the highlighted part gets its own colour and typeface */
    public static Spannable buildHighlightedText(String format, String highlight, int primaryColor, int accentColor, Typeface standardTypeface, Typeface highlightTypeface)
    {
        // The highlight replaces the %s in format. Every literal occurrence of the highlight is
        // styled, including any that the format text itself contains.
        Spannable fullText = new SpannableString(String.format(format, highlight));;
        fullText.setSpan(new ForegroundColorSpan(primaryColor), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fullText = applyColorSpans(fullText, highlight, accentColor);
        CharacterStyle span = new CustomTypefaceSpan("", standardTypeface);
        // EXCLUSIVE_INCLUSIVE lets text appended at the end later inherit the standard typeface.
        fullText.setSpan(span, 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // applyTypefaceSpans returns a new copy, so the Spannable returned here is not the object
        // built above.
        return applyTypefaceSpans(fullText, highlight, highlightTypeface);
    }

    /** Style text blocks with different colours and typography */
    public static Spannable buildHighlightedTexts(String format, int primaryColor, int accentColor, Typeface standardTypeface, Typeface highlightTypeface, String... textBlocks)
    {
        // Unlike buildHighlightedText, format is used as it is and is not passed through
        // String.format.
        Spannable fullText = new SpannableString(format);;
        fullText.setSpan(new ForegroundColorSpan(primaryColor), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        CharacterStyle span = new CustomTypefaceSpan("", standardTypeface);
        fullText.setSpan(span, 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Exactly three entries are read, so textBlocks must hold at least three values; null
        // entries are skipped, and any beyond the third are ignored.
        for (int i = 0; i < 3; i++) {
            String textBlock = textBlocks[i];
            if (textBlock != null) {
                fullText = applyColorSpans(fullText, textBlock, accentColor);
                fullText = applyTypefaceSpans(fullText, textBlock, highlightTypeface);
            }
        }
        return fullText;
    }

    /**
     * Returns the ordinal for the given day of month
     *
     * @param context a context used to get resources
     * @param day the day of month
     *
     * @return ordinal day of month for the current locale
     */
    public static String getOrdinalDay(Context context, int day) {
        String ordinalDay;
        // The day is clamped to 1..31 and then made zero-based: day 0 maps to index 0 (the first
        // ordinal), and day 40 maps to index 30.
        int dayIndex = Math.max(1, Math.min(31, day)) - 1;
        TypedArray ordinals = context.getResources().obtainTypedArray(R.array.day_of_month_ordinals);
        ordinalDay = ordinals.getString(dayIndex);
        // The TypedArray is recycled after one read, as Android requires for obtained typed
        // arrays.
        ordinals.recycle();
        return ordinalDay;
    }

    public static String formatDateLabel(Date date) {
        DateFormat dateFormat = (DateFormat) LocalizedDateFormats.getFormat("MMM d, yyyy", Locale.getDefault());
        return dateFormat.format(date);
    }

    public static boolean isPlanExpired(IPlanConfig planConfig) {
        boolean isExpired = false;
        if (null != planConfig) {
            Date nowDate = new Date();
            Date expirationDate = planConfig.getExpirationDate();
            if (null != expirationDate) {
                // A plan is expired only when its expiration is strictly before now; a null config
                // or a null expiration date counts as not expired.
                if (expirationDate.compareTo(nowDate) < 0) {
                    isExpired = true;
                }
            }
        }
        return isExpired;
    }

    public static String getPlanModeTitle(Context context, PlanModeTypeEnum planMode) {
        // Passes not joined and no config, so Mobile resolves to the plain mobile title.
        return resolvePlanModeTitle(context, planMode, false, false);
    }

    public static String resolvePlanModeTitle(Context context, PlanModeTypeEnum planMode, boolean isJoined, boolean includeConfig) {
        int resId;
        // Switching on a null planMode throws NullPointerException. Any mode other than Mobile or
        // Roaming falls through to the Wi-Fi title.
        switch (planMode) {
            case Mobile:
                // For Mobile, joined with includeConfig gives the shared config title, joined
                // alone gives the individual header, and otherwise the mobile title; includeConfig
                // matters only when isJoined is true.
                resId = isJoined ? includeConfig ? R.string.Title_SharePlanConfig : R.string.Summary_Plan_IndividualHeader : R.string.Title_Mobile_Camel;
                break;
            case Roaming:
                resId = R.string.Title_Roaming_Camel;
                break;
            default:
                resId = R.string.Title_WiFi_Camel;
                break;
        }
        return context.getString(resId);
    }


    public static String getPlanModeIcon(Context context, PlanModeTypeEnum planMode) {
        return resolvePlanModeIcon(context, planMode, false);
    }

    public static String resolvePlanModeIcon(Context context, PlanModeTypeEnum planMode, boolean isJoined) {
        int resId;
        switch (planMode) {
            case Mobile:
                // Only Mobile distinguishes joined plans, returning the shared icon string instead
                // of the mobile one.
                resId = isJoined ? R.string.ic_shared : R.string.ic_mobile;
                break;
            case Roaming:
                resId = R.string.ic_roaming;
                break;
            default:
                resId = R.string.ic_wifi;
                break;
        }
        return context.getString(resId);
    }


    /**
     * Applies typeface spans to any instance of the search string in the source text.
     *
     * @param sourceText  the Spannable to apply typeface spans to
     * @param searchText  the substring for which typeface spans should be applied
     * @param typeface    the typeface to use for the span
     * @return spannable  the source text with typeface spans applied to any instances of the searchText substring
     */
    private static Spannable applyTypefaceSpans(Spannable sourceText, String searchText, Typeface typeface) {
        Spannable returnText = new SpannableStringBuilder(sourceText);
        // Quoting makes the search text match literally, so characters such as '.' or '(' are not
        // treated as regex syntax.
        Pattern pattern = Pattern.compile(Pattern.quote(searchText));
        // Matches are found in the original while spans go onto a copy with identical text, so the
        // offsets line up.
        Matcher matcher = pattern.matcher(sourceText);

        // Matches are non-overlapping and found left to right; for example, "aa" in "aaa" gets one
        // span, from 0 to 2.
        while (matcher.find()) {
            CharacterStyle span = new CustomTypefaceSpan(searchText, typeface);
            returnText.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return returnText;
    }

    private static Spannable applyColorSpans(Spannable sourceText, String searchText, int color) {
        // Uses the same copy-and-match scheme as applyTypefaceSpans, adding one foreground colour
        // span per match.
        Spannable returnText = new SpannableStringBuilder(sourceText);
        Pattern pattern = Pattern.compile(Pattern.quote(searchText));
        Matcher matcher = pattern.matcher(sourceText);

        while (matcher.find()) {
            CharacterStyle span = new ForegroundColorSpan(color);
            returnText.setSpan(span, matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return returnText;
    }

    public static SpannableString formatSuperscriptNumber(float wholeNumber, boolean target, String units, int unitSize, NumberFormat numberFormat, char separator) {
        String formattedNumber = numberFormat.format(wholeNumber);
        int unitDecimalSize = unitSize;
        if (target) {
            // The compound assignment truncates to int: unitSize 28 gives 18 for target text.
            unitDecimalSize *= 0.6428571428571429f;
        }
        // The separator is shown as a space; the decimals are set apart by their smaller, raised
        // span instead.
        String unformattedNumber = formattedNumber.replace(separator, ' ');
        SpannableString spannableString = new SpannableString(String.format("%s%s", units, unformattedNumber));
        spannableString.setSpan(new SuperscriptSpan(), 0, units.length(), 0);
        spannableString.setSpan(new AbsoluteSizeSpan(unitSize), 0, units.length(), 0);
        // The offsets come from formattedNumber shifted by one, which lines up with a
        // one-character units prefix. For example, units "$" with "12.50" and '.' gives "$12 50",
        // and the span covers 3 to 6, which is the space and "50". With no separator, indexOf
        // gives -1 and the span starts at 0.
        spannableString.setSpan(new AdjustedSuperscriptSpan(), formattedNumber.indexOf(separator) + 1, formattedNumber.length() + 1, 0);
        spannableString.setSpan(new AbsoluteSizeSpan(unitDecimalSize), formattedNumber.indexOf(separator) + 1, formattedNumber.length() + 1, 0);
        return spannableString;
    }

    private static class AdjustedSuperscriptSpan extends SuperscriptSpan {
        @Override
        public void updateDrawState(TextPaint textPaint) {
            // This replaces SuperscriptSpan's own shift instead of adding to it through super.
            // Because ascent is negative, an ascent of -25 moves the baseline up by 10 pixels.
            textPaint.baselineShift += (int) (textPaint.ascent() / 2.5);
        }
    }

}
