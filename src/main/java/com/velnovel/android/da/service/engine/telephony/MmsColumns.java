/*
 * Abstracts MMS provider column names and content URI so queries work across SDK levels.
 */
package com.velnovel.android.da.service.engine.telephony;

import android.net.Uri;

public interface MmsColumns {
    String idColumn();

    String msgBoxColumn();

    String dateColumn();

    String dateSentColumn();

    String addressColumn();

    Uri contentUri();
}
