package com.velnovel.android.da.service.engine.persistentStore.legacy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.service.engine.persistentStore.entities.UpgradeMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Controller handling reading Wifi views from legacy dbs
 */
public final class LegacyWifiReader extends LegacyBaseController
{

    /*========================================
     * Definitions
     *========================================*/
    /******************************
     * Private Static Definitions
     ******************************/
    /** Logging **/
    private static final String logTag = StringUtils.truncate("LegacyWifiNetworkController", 23);

    /*========================================
     * Methods
     *========================================*/
    /******************************
     * Public Static Methods
     ******************************/
    public static List<UpgradeMappingHolder> readWifiNetworks(SQLiteDatabase db)
    {
        // Define query cursor
        Cursor cursor = null;

        // Prepare return value
        List<UpgradeMappingHolder> wifiNetworkList = new ArrayList<UpgradeMappingHolder>();

        // On failure, the error is logged and the networks read so far are returned. The cursor is
        // closed either way.
        try
        {
            // Query database for wifi networks
            cursor = db.rawQuery("SELECT * FROM wifi", null);

            // If the cursor is empty, return an empty list
            if (null == cursor || !cursor.moveToFirst())
            {
                return wifiNetworkList;
            }

            // Pull column names so we don't have to continuously query the schema not knowing if the column exists
            Map<String, Integer> columnMap = mapColumnNames(cursor);

            // Build the wifi network entries from the cursor
            do
            {
                WifiNetwork wifiNetwork = new WifiNetwork();

                // A missing bssid or ssid column fails to unbox here and ends the whole read.
                int bssidIdx = columnMap.get("bssid");
                int ssidIdx = columnMap.get("ssid");

                // A NULL BSSID is stored as the all-zero address, so the field is never null.
                if (cursor.isNull(bssidIdx))
                {
                    wifiNetwork.setBssid("00:00:00:00:00:00");
                }
                else
                {
                    wifiNetwork.setBssid(cursor.getString(bssidIdx));
                }
                // A NULL SSID becomes an empty string, so the field is never null.
                if (cursor.isNull(ssidIdx))
                {
                    wifiNetwork.setSsid("");
                }
                else
                {
                    wifiNetwork.setSsid(cursor.getString(ssidIdx));
                }

                // Only "true" in any case marks the network public. NULL or other text counts as
                // not public.
                wifiNetwork.setIsPublic(Boolean.parseBoolean(cursor.getString(columnMap.get("public"))));

                // The "wifi_id" and "id" keys tie this row to its new record during upgrade.
                UpgradeMapping upgradeMapping = buildUpgradeMapping(cursor, columnMap, "wifi_id", "id", null);

                UpgradeMappingHolder mapping = new UpgradeMappingHolder();
                mapping.value = wifiNetwork;
                mapping.mapping = upgradeMapping;

                wifiNetworkList.add(mapping);
            }
            while (cursor.moveToNext());
        }
        catch (Exception ex)
        {
            Logger.error(logTag, ex.toString());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return wifiNetworkList;
    }

}
