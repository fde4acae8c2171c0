package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;

import org.junit.Test;

public class StartTest extends SdkTest {

    @Test
    public void initReachesReadyAgainstTheStandIn() {
        assertFalse(BravotraSDK.isInitialized());
        startReady();
        assertTrue(BravotraSDK.isInitialized());
        assertEquals("https://ssp.example/", MFXStorage.sharedInstance(app).getPrefString("ssp_url", ""));
        assertEquals("7", MFXStorage.sharedInstance(app).getPrefString("convoy_version", ""));
        assertTrue(ScriptPlayer.bridge("MFXController") instanceof ControllerEngine.ControllerAPI);
    }

    @Test
    public void serverErrorLeavesNoController() {
        server.failWith(500);
        BravotraSDK.init(app);
        ScriptPlayer.idleUntil(() -> server.requests().size() >= 2, 20000);
        ScriptPlayer.idleUntil(() -> false, 500);
        assertNull(ControllerEngine.getInstance());
        assertFalse(BravotraSDK.isReady());
    }
}
