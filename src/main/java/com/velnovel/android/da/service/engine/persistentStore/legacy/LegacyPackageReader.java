package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.service.engine.debugdata.AppMarketClassifier;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Controller handling reading package history from legacy dbs
 */
public final class LegacyPackageReader extends LegacyBaseController
{

    /*========================================
     * Definitions
     *========================================*/
    /******************************
     * Private Static Definitions
     ******************************/
    /** Logging **/
    private static final String logTag = StringUtils.truncate("LegacyPackageController", 23);

    /*========================================
     * Methods
     *========================================*/
    /******************************
     * Public Static Methods
     ******************************/
    public static List<UpgradeMappingHolder> readPackages(PackageManager packageManager, SQLiteDatabase db)
    {
        // Define query cursor
        Cursor cursor = null;

        // Prepare return value
        List<UpgradeMappingHolder> packageList = new ArrayList<UpgradeMappingHolder>();

        // Rows arrive in ascending id order. Any exception, including a missing column whose null
        // index fails to unbox, is logged and the rows built so far are returned. The cursor is
        // closed in every case.
        try
        {
            // Query database for packages
            cursor = db.rawQuery("SELECT * FROM packages ORDER BY id ASC", null);

            // If the cursor is empty, return an empty list
            if (null == cursor || !cursor.moveToFirst())
            {
                return packageList;
            }

            // Pull column names so we don't have to continuously query the schema not knowing if the column exists
            Map<String, Integer> columnMap = mapColumnNames(cursor);

            // Build the package entries from the cursor
            do
            {
                AppVersion appVersion = new AppVersion();
                App app = new App();
                // A NULL uid column is read through getInt, so the uid here is not null-checked.
                app.setUid(cursor.getInt(columnMap.get("uid")));
                app.setPackageName(cursor.getString(columnMap.get("package_name")));
                app.setDisplayName(cursor.getString(columnMap.get("app_name")));
                appVersion.setApp(app);
                String versionString = cursor.getString(columnMap.get("version"));
                // A NULL version column becomes "-1". Only the column's absence of a value does
                // this; an empty string is kept as is.
                if (null == versionString)
                {
                    // Disambiguate the case where no version string was available vs version string was empty
                    versionString = "-1";
                }
                appVersion.setVersionString(versionString);
                // The locale comes from the device at read time, not from the row.
                appVersion.setLocale(Locale.getDefault().toString());

                // Set the localized display name
                appVersion.setLocalizedDisplayName(app.getDisplayName());
                // Set the classification result
                AppMarketClassifier.applyMarketType(packageManager, app.getPackageName(), appVersion);

                // The "package_id" and "id" keys tie this row to its new record during upgrade.
                UpgradeMapping upgradeMapping = buildUpgradeMapping(cursor, columnMap, "package_id", "id", null);

                UpgradeMappingHolder mapping = new UpgradeMappingHolder();
                mapping.value = appVersion;
                mapping.mapping = upgradeMapping;

                packageList.add(mapping);

            }
            while (cursor.moveToNext());
        }
        catch (Exception ex)
        {
            // Only the exception's text is logged, without a stack trace.
            Logger.error(logTag, ex.toString());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return packageList;
    }

}
