/*
 * Input filter for an EditText that caps the digits before a decimal separator at maxLength and
 * the digits after it at two, accepting either '.' or ',' as the separator. filter rebuilds the
 * text the edit would produce, then rejects the whole edit by returning an empty string or accepts
 * it unchanged by returning null.
 */
package com.velnovel.android.da.client.common.utils;

import android.text.InputFilter;
import android.text.Spanned;

final class DecimalFilter implements InputFilter {

    /**
     * Maximum number of digits before the separator, or the maximum total length when there is no
     * separator.
     */
    final int maxLength;
    final int maxDecimals;

    DecimalFilter(int start) {
        maxLength = start;
        maxDecimals = 2;
    }
    @Override
    public final CharSequence filter(final CharSequence charSequence, final int start, final int end, final Spanned spanned, final int destStart, final int destEnd) {
        final String str = spanned.toString();
        final boolean hasDecimal = str.indexOf(",") >= 0 || str.indexOf(".") >= 0;
        final boolean decimalAlreadyExists = hasDecimal && (charSequence.toString().contains(".") || charSequence.toString().contains(","));
        CharSequence returnValue = null;
        // Typing a second separator when the field already has one is refused.
        if (decimalAlreadyExists) {
            returnValue = "";
        } else {
            final String newVal
                = spanned.toString().substring(0, destStart)
                + charSequence.subSequence(start, end)
                + spanned.toString().substring(destEnd, spanned.toString().length());

            // -1 when there is no separator, otherwise the number of digits before it
            final int intDigits = newVal.indexOf(",") + newVal.indexOf(".") + 1;
            // For maxLength 4, "12345" is refused (no separator, 5 > 4). "1234.56" has intDigits 4
            // and length 7, which equals 4 + 2 + 1, so it is accepted, while "1234.567" is
            // refused.
            final boolean maxIntExceeded = intDigits == -1 ? newVal.length() > maxLength : intDigits > maxLength;
            final boolean maxDeciExceeded = intDigits != -1 && newVal.length() > intDigits + maxDecimals + 1;

            if (maxIntExceeded || maxDeciExceeded)
                returnValue = "";
        }
        return returnValue;
    }
}
