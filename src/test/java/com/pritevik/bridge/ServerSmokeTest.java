package com.pritevik.bridge;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerSmokeTest {
    @Test public void status() throws Exception {
        TestSupport.reset();
        ServiceController<BridgeService> sc = TestSupport.startService();
        try {
            assertTrue(TestSupport.get("/api/status").contains("\"port\":8888"));
        } finally { sc.destroy(); }
    }
}
