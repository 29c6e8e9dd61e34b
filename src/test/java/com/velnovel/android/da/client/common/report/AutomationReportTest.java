package com.velnovel.android.da.client.common.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.client.common.activity.SummaryActivity;

import java.io.File;
import java.io.FileReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The developer commands the engine takes by broadcast, and the automation reports. */
@RunWith(RobolectricTestRunner.class)
public class AutomationReportTest {

    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    private void debugCommand(int command, int subTask, String extra) {
        Intent intent = new Intent("com.velnovel.android.da.DEBUG_COMMANDS");
        intent.putExtra("secure_code", "");
        intent.putExtra("debug_cmd_id", command);
        intent.putExtra("sub_task_id", subTask);
        intent.putExtra("sub_task_extra", extra);
        host.app.sendBroadcast(intent);
        host.settle();
    }

    @Test
    public void theNetworkAndBuildConfigurationReportsAreWrittenAsJson() throws Exception {
        host.launch(SummaryActivity.class, new Intent());
        File backup = new File(Environment.getExternalStorageDirectory(), "mdm/backup");
        // The tester backs the database up first: that makes the backup folder the reports go to.
        debugCommand(4, 0, "qa");
        assertTrue(new File(backup, "qa").exists());
        debugCommand(17, 0, "6");
        debugCommand(17, 0, "3");
        for (String name : new String[] {"network.json", "build_configuration.json"}) {
            File report = new File(backup, name);
            assertTrue(name, report.exists());
            JsonObject json = new JsonParser().parse(new FileReader(report)).getAsJsonObject();
            assertFalse(name, json.entrySet().isEmpty());
        }
    }

    @Test
    public void aReporterTickCommandMakesTheEngineSendAReport() throws Exception {
        String guid = host.sync.fetchPreference("guid", "");
        int before = host.backend.getReports(guid).size();
        debugCommand(1, 0, null);
        host.settle();
        assertTrue(host.backend.getReports(guid).size() > before);
    }
}
