/*
 * Explains a gap in tracked data, built from a MissingData parcel that newInstance places in the
 * arguments. onCreateDialog formats the gap's dates and day count into a two-paragraph message and
 * sets it with the dates and provider text in semibold. configureDialog supplies a cleared
 * subtitle plus OK and Adjust buttons. The date formatter is created lazily and reused.
 */
package com.velnovel.android.da.client.common.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.MissingData;
import com.velnovel.android.da.client.common.utils.LocalizedDateFormats;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;

import java.text.Format;
import java.util.Date;

public final class MissingDataDialog extends ArgumentDialog
{
    private Format dateFormat;

    /* public methods */
    public static MissingDataDialog newInstance(final MissingData missingData)
    {
        // Locked to portrait by the base factory. The parcel is stored under missing_data for
        // onCreateDialog to read back.
        MissingDataDialog dialog = (MissingDataDialog) BaseDialogFragment.createWithOrientation(DialogType.MissingDataDialog, Configuration.ORIENTATION_PORTRAIT, null);
        Bundle args = dialog.getArguments();
        args.putParcelable("missing_data", missingData);

        dialog.setArguments(args);             

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        this.dialog = super.onCreateDialog(savedInstanceState);

        // Reads back the parcel that newInstance stored under missing_data.
        MissingData missingData = (MissingData) getArgumentsBundle().getParcelable("missing_data");
        // missingBefore becomes the start date and earliestSnapshot the end date. The tracking
        // format receives them with the day count between them, as start, days, end.
        final String startDate = getDateFormat().format(new Date(missingData.missingBefore));
        final String endDate = getDateFormat().format(new Date(missingData.earliestSnapshot));
        final String days = String.format(getResources().getString(R.string.Days_format), missingData.getDayCount());

        final String contactYourMobileProviderText = getResources().getString(R.string.ContactYourMobileProvider);
        final String dataUsedSummaryusedMobile = getResources().getString(R.string.IncompleteDataPopup_DataUsedSummary);

        final String trackingText = String.format(getResources().getString(R.string.Notification_DateStartTrackingData_format), startDate, days, endDate);
        final String contactProviderText = String.format(getResources().getString(R.string.Notification_YouCanFindOutHowMuchData_format), contactYourMobileProviderText, dataUsedSummaryusedMobile);
        // The two paragraphs are joined by a blank line.
        final String message =  String.format("%s\n\n%s", trackingText,contactProviderText);
        // These exact substrings of message get the highlight typeface.
        final String[] dynamicList = { startDate, endDate, contactYourMobileProviderText };

        Typeface mainTypeface = FontLoader.typefaceFor(getActivity(), FontWeight.Regular);
        Typeface highlightTypeface = FontLoader.typefaceFor(getActivity(), FontWeight.SemiBold);

        int normalTextColor = RowViewFactory.resolveThemeAttribute(getActivity(),R.attr.color_text_default);
        // The normal and highlight colours are equal, so highlighted text differs only by the
        // semibold typeface.
        Spannable missingDataText = ViewHelper.buildHighlightedTexts(message, normalTextColor, normalTextColor, mainTypeface, highlightTypeface, dynamicList);

        setTitle(getResources().getString(R.string.Missing_Data));
        setDescription(missingDataText);

        return this.dialog;
    }

    @Override
    public void configureDialog()
    {
        super.configureDialog();

        // Resets first so no earlier buttons or text remain.
        resetViews();
        setSubtitle((CharSequence) null);
        setLeftButton(getResources().getString(R.string.OK));
        setRightButton(getResources().getString(R.string.Adjust));
    }

    private Format getDateFormat()
    {
        // Created on first use and reused for both dates.
        if(this.dateFormat == null)
        {
            // Month abbreviation and day of month, in the locale's order.
            this.dateFormat = LocalizedDateFormats.getFormat("MMMd");
        }
        return this.dateFormat;
    }
}
