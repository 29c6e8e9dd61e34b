/*
 * Writes a JSON object under "apps_flyer" with a store link and the channel name, both derived
 * from the context. BaseReport calls writeContent while generating and wraps the output into a
 * temp file.
 */
package com.velnovel.android.da.client.common.report;

import android.content.Context;
import android.util.JsonWriter;

import com.velnovel.android.da.client.common.utils.AppHelper;

import java.io.IOException;

public final class AppsFlyerReport extends BaseReport
{
    public AppsFlyerReport(Context context)
    {
        super(context);
    }
    
    @Override
    public final String getFileName() { return "apps_flyer.json"; }

    @Override
    protected final void writeContent(JsonWriter jsonWriter) throws IOException
    {
        jsonWriter.beginObject();
        jsonWriter.name("apps_flyer"); jsonWriter.beginObject();
        {
            // The String switch below needs a non-null name; a null one throws
            // NullPointerException, which serializeToTempFile catches, so generate returns false.
            String channelName = AppHelper.getChannelName(context);
            String storeLinkPrefix;
            // Every store channel currently uses the same link prefix.
            switch (channelName) {
                case "Anzhi":
                case "Baidu":
                case "Tencent":
                case "Wandoujia":
                case "Qihoo360":
                default:
                    // All listed channels fall through to default, so every channel, known or not,
                    // gets the same prefix.
                    storeLinkPrefix = "market://details?id=";
            }
            jsonWriter.name("app_store_link").value(storeLinkPrefix + context.getPackageName());
            jsonWriter.name("app_store_channel").value(AppHelper.getChannelName(context));
        }
        jsonWriter.endObject();
        jsonWriter.endObject();
    }
}
