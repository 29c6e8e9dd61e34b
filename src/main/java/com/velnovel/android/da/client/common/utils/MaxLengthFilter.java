/*
 * Input filter that limits the field's length, allowing one extra character once the current text
 * already holds a '.' or ',', and refusing a second separator. Returning an empty string drops the
 * edit; returning null keeps it.
 */
package com.velnovel.android.da.client.common.utils;

import android.text.InputFilter;
import android.text.Spanned;

final class MaxLengthFilter implements InputFilter {

    final int maxLength;

    MaxLengthFilter(int max) {
        maxLength = max;
    }
    @Override
    public final CharSequence filter(final CharSequence charSequence, final int start, final int end, final Spanned spanned, final int destStart, final int destEnd) {
        // The length checks look at the length of the text after the edit.
        final String str = spanned.toString();
        final boolean hasDecimal = str.contains(",") || str.contains(".");
        // Length after the replacement is the current length, minus the replaced range, plus the
        // inserted range. With maxLength 4, "1234" plus one digit gives 5 and is refused, while
        // "12.3" plus a digit gives 5, which is within 4 + 1, and is kept.
        final int newLength = spanned.length() - (destEnd - destStart) + (end - start);
        final boolean decimalRuleBroken = !hasDecimal && newLength > maxLength;
        final boolean secondTwoDigitRuleBroken = hasDecimal && newLength > maxLength + 1;
        final boolean decimalAlreadyExists = hasDecimal && (charSequence.toString().contains(".") || charSequence.toString().contains(","));

        CharSequence returnValue = null;

        if (decimalRuleBroken || secondTwoDigitRuleBroken)
            returnValue = "";
        else if (decimalAlreadyExists)
            returnValue = "";

        return returnValue;
    }

}
