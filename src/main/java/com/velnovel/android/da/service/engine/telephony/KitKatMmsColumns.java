/*
 * Supplies MMS column names and the provider URI for devices at KitKat or later, taking them from
 * the platform Telephony contract constants. The collector picks this class or the legacy one
 * once, by SDK level, in its constructor, and uses the same instance for every MMS query.
 */
package com.velnovel.android.da.service.engine.telephony;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class KitKatMmsColumns implements MmsColumns {
    @Override
    public final String idColumn() {
        // The id column is a literal, and both MMS implementations return the same name.
        return "_id";
    }

    @Override
    public final String msgBoxColumn() {
        return Telephony.BaseMmsColumns.MESSAGE_BOX;
    }

    @Override
    public final String dateColumn() {
        return Telephony.BaseMmsColumns.DATE;
    }

    @Override
    public final String dateSentColumn() {
        return Telephony.BaseMmsColumns.DATE_SENT;
    }

    @Override
    public final String addressColumn() {
        return Telephony.Mms.Addr.ADDRESS;
    }

    @Override
    public final Uri contentUri() {
        return Telephony.Mms.CONTENT_URI;
    }
}
