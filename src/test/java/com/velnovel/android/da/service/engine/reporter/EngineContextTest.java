package com.velnovel.android.da.service.engine.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnovel.android.da.DeviceHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Check-in reports reach the backend stand-in, and its answer is stored. */
@RunWith(RobolectricTestRunner.class)
public class EngineContextTest {

    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void theCheckInOfAcceptedTermsReachesTheServerAndItsServerTimeIsStored() throws Exception {
        String guid = host.sync.fetchPreference("guid", "");
        host.sync.acceptTermsOfService(true);

        // The check-in timer fires 30 s after the check-in was recorded.
        List<String> reports = host.backend.getReports(guid);
        for (int i = 0; i < 30 && reports.isEmpty(); i++) {
            host.settle();
            reports = host.backend.getReports(guid);
        }
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("guid=\"" + guid + "\""));
        host.settle();
        String serverTime = host.sync.fetchPreference("last_command_response_time", "");
        assertTrue(serverTime, serverTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
    }
}
