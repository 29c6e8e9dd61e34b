package com.velnovel.android.da.service.engine.telephony;

import android.net.Uri;

/**
 * SMS column names and content URI; KitKat and earlier releases name them differently.
 */
public interface SmsColumns {
    String typeColumn();

    String dateColumn();

    String dateSentColumn();

    String addressColumn();

    String bodyColumn();

    String idColumn();

    Uri contentUri();
}
