/*
 * Supplies SMS column names and the provider URI for devices at KitKat or later, taking them from
 * the platform Telephony contract constants. The collector builds one instance of this class or of
 * the legacy variant, chosen by SDK level, and then uses it for every SMS query and cursor lookup.
 */
package com.velnovel.android.da.service.engine.telephony;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class KitKatSmsColumns implements SmsColumns {
    @Override
    public final String typeColumn() {
        return Telephony.TextBasedSmsColumns.TYPE;
    }

    @Override
    public final String dateColumn() {
        return Telephony.TextBasedSmsColumns.DATE;
    }

    @Override
    public final String dateSentColumn() {
        return Telephony.TextBasedSmsColumns.DATE_SENT;
    }

    @Override
    public final String addressColumn() {
        return Telephony.TextBasedSmsColumns.ADDRESS;
    }

    @Override
    public final String bodyColumn() {
        return Telephony.TextBasedSmsColumns.BODY;
    }

    @Override
    public final String idColumn() {
        return "_id";
    }

    @Override
    public final Uri contentUri() {
        // The collector passes this to ContentResolver.query directly, without acquiring a
        // provider client as it does for MMS.
        return Telephony.Sms.CONTENT_URI;
    }
}
