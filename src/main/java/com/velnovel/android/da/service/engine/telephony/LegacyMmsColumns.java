/*
 * Supplies MMS column names and the provider URI as literal strings for devices below KitKat,
 * where the collector avoids the Telephony contract classes. The URI is parsed once into a static
 * field and shared by all calls.
 */
package com.velnovel.android.da.service.engine.telephony;

import android.net.Uri;

public final class LegacyMmsColumns implements MmsColumns {
    private static final Uri contentUri = Uri.parse("content://mms");
    @Override
    public final String idColumn() {
        return "_id";
    }

    @Override
    public final String msgBoxColumn() {
        return "msg_box";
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
    public final Uri contentUri() {
        return contentUri;
    }
}
