/*
 * Supplies SMS column names and the provider URI as literal strings for devices below KitKat,
 * where the collector avoids the Telephony contract classes. The URI is parsed once into a static
 * field, so each call returns the same Uri object.
 */
package com.velnovel.android.da.service.engine.telephony;

import android.net.Uri;

public final class LegacySmsColumns implements SmsColumns {
    private static final Uri contentUri = Uri.parse("content://sms");
    @Override
    public final String typeColumn() {
        return "type";
    }

    @Override
    public final String dateColumn() {
        return "date";
    }

    @Override
    public final String dateSentColumn() {
        return "date_sent";
    }

    @Override
    public final String addressColumn() {
        return "address";
    }

    @Override
    public final String bodyColumn() {
        return "body";
    }

    @Override
    public final String idColumn() {
        return "_id";
    }

    @Override
    public final Uri contentUri() {
        return contentUri;
    }
}
