package com.velnovel.android.da.client.common.util;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.Carrier;

import java.util.List;

/**
 * Builds the text of the toast that tells the user to ask the carrier for the data used. The
 * "contact your mobile provider" part links to the carrier's number (call or text) when one is
 * known.
 */
public final class PingCarrierToastHelper
{
    private final Context context;
    private final String carrierName;
    private final String carrierLink;

    public PingCarrierToastHelper(Context context, String carrierName, String carrierLink)
    {
        this.context = context;
        this.carrierName = carrierName;
        this.carrierLink = carrierLink;
    }

    /**
     * Gets the name of the first carrier.
     *
     * @return the name, or null without carriers
     */
    public static String getCarrierName(List<Carrier> carriers)
    {
        return carriers == null || carriers.isEmpty() ? null : carriers.get(0).getName();
    }

    /**
     * Gets a link to reach the first carrier that has a number: its phone number, else its text
     * number with the text to send.
     *
     * @return a tel: or sms: link, or null when no carrier has a number
     */
    public static String getCarrierLink(List<Carrier> carriers)
    {
        if (carriers != null)
        {
            for (Carrier carrier : carriers)
            {
                if (!TextUtils.isEmpty(carrier.getTel()))
                {
                    return "tel:" + Uri.encode(carrier.getTel());
                }
                if (!TextUtils.isEmpty(carrier.getSms()))
                {
                    String link = "sms:" + Uri.encode(carrier.getSms());
                    return TextUtils.isEmpty(carrier.getSmsPayload()) ? link : link + "?body=" + Uri.encode(carrier.getSmsPayload());
                }
            }
        }
        return null;
    }

    /**
     * Gets the toast text, with the contact part as a link when the carrier has a number.
     */
    public CharSequence getMessage()
    {
        String contact = context.getString(R.string.ContactYourMobileProvider);
        if (!TextUtils.isEmpty(carrierName))
        {
            contact = contact + " (" + carrierName + ")";
        }
        String message = String.format(context.getString(R.string.Notification_YouCanFindOutHowMuchData_format),
                contact, context.getString(R.string.IncompleteDataPopup_DataUsedSummary));
        SpannableString text = new SpannableString(message);
        int start = message.indexOf(contact);
        if (carrierLink != null && start >= 0)
        {
            text.setSpan(new URLSpan(carrierLink), start, start + contact.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
