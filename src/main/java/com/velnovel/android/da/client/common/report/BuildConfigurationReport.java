/*
 * Writes a fixed set of literal build settings as JSON, grouped under "client" and "common". No
 * value is read from the context or the device, so the output changes only when these literals are
 * edited.
 */
package com.velnovel.android.da.client.common.report;

import android.content.Context;
import android.util.JsonWriter;

import java.io.IOException;

public final class BuildConfigurationReport extends BaseReport
{
    public BuildConfigurationReport(Context context)
    {
        super(context);
    }
    
    @Override
    public final String getFileName() { return "build_configuration.json"; }

    @Override
    protected final void writeContent(JsonWriter jsonWriter) throws IOException
    {
        jsonWriter.beginObject();
        jsonWriter.name("client"); jsonWriter.beginObject();
        {
            // Flags are written as JSON booleans, so readers get true or false rather than
            // strings.
            jsonWriter.name("allow_classic_summary").value(false);
            jsonWriter.name("allow_create_shared_plan").value(false);
            jsonWriter.name("allow_novel_summary").value(true);
            jsonWriter.name("feedback_email").value("feedback@mail.example");
            jsonWriter.name("privacy_policy_url").value("http://www.product-site.example/privacy-policy/");
            jsonWriter.name("terms_of_use_url").value("http://www.product-site.example/disclaimer/");
            jsonWriter.name("use_google_products").value(false);
            jsonWriter.name("zendesk_url").value("https://support-desk.example");
            // Numbers use the long overload of value, so they appear as plain JSON integers with
            // no decimal point.
            jsonWriter.name("version_code").value(1705011022L);
            jsonWriter.name("version_name").value("2.3.0");
        }
        jsonWriter.endObject();
        jsonWriter.name("common"); jsonWriter.beginObject();
        {
            // Server entries hold host names only; protocol and port come from the neighbouring
            // keys, e.g. https plus 443 for this one.
            jsonWriter.name("angelfish_server").value("config.service.example");
            jsonWriter.name("angelfish_server_port").value(443L);
            jsonWriter.name("angelfish_server_protocol").value("https");
            jsonWriter.name("api_app_id").value("YOUR_API_APP_ID");
            jsonWriter.name("application_id").value("com.velnovel.android.da.common");
            jsonWriter.name("build_type").value("release");
            jsonWriter.name("debug").value(false);
            jsonWriter.name("default_https_port").value(80L);
            jsonWriter.name("disable_alarm_manager").value(false);
            jsonWriter.name("disable_angelfish_manager").value(false);
            jsonWriter.name("disable_shared_plan_manager").value(false);
            // Flavour and market id are literals here, not read from the running build.
            jsonWriter.name("flavour").value("ldaProduction");
            jsonWriter.name("force_reporter_on").value(false);
            jsonWriter.name("force_tos_accepted").value(false);
            jsonWriter.name("is_beta").value(false);
            jsonWriter.name("is_sdk").value(false);
            jsonWriter.name("join_shared_plan_uri_scheme").value("");
            jsonWriter.name("market_id").value("baidu");
            jsonWriter.name("mdm_server_http_port").value(80L);
            // The suffix after "MDM-" carries the same number as version_code above, so edits to
            // one usually go with the other.
            jsonWriter.name("mdm_version").value("7.5.2-MDM-1705011022");
            // The %s is written literally; this report does not fill it, so whoever reads the file
            // substitutes the code.
            jsonWriter.name("narwhal_invitation_url_format").value("https://groups.service.example/join?code=%s");
            jsonWriter.name("narwhal_server").value("groups.service.example");
            jsonWriter.name("narwhal_server_port").value(443L);
            jsonWriter.name("narwhal_server_protocol").value("https");
            jsonWriter.name("parameterize_version").value(true);
            jsonWriter.name("reporting_https_port").value(443L);
            jsonWriter.name("reporting_server").value("reports.service.example");
            // The probe value has no scheme and is written exactly as given.
            jsonWriter.name("server_public_wifi_test_url").value("probe.service.example/invalid_path_for_probe");
            // Written as a plain string like every other entry; no lookup is done here.
            jsonWriter.name("service_api_key").value("com.velnovel.android.da.ApiKey");
        }
        jsonWriter.endObject();
        jsonWriter.endObject();
    }
}
