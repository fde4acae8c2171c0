/*
 * Covers the SDK start: a normal init against the server until the SDK is ready, a retry when the
 * WebView can't be created the first time, and a server that answers only errors.
 * WebViewUnavailableOnce is a Robolectric shadow whose static failed flag makes the first
 * getSettings call throw. Its test resets the flag itself, because clearSingletons does not touch
 * the shadow class.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends SdkTest {

    @Test
    public void initReachesReadyAgainstTheStandIn() {
        assertFalse(BravotraSDK.isInitialized());
        startReady();
        assertTrue(BravotraSDK.isInitialized());
        // init copies ssp_url and convoy_version from SdkTest's config answer into storage.
        assertEquals("https://ssp.example/", MFXStorage.sharedInstance(app).getPrefString("ssp_url", ""));
        assertEquals("7", MFXStorage.sharedInstance(app).getPrefString("convoy_version", ""));
        assertTrue(ScriptPlayer.bridge("MFXController") instanceof ControllerEngine.ControllerAPI);
    }

    /** A WebView that can't be made the first time, as while the system updates it. */
    @Implements(WebView.class)
    public static class WebViewUnavailableOnce extends ShadowWebView {
        /**
         * Static so the test can reset it before init and poll it afterwards.
         */
        static boolean failed;

        @Implementation
        protected WebSettings getSettings() {
            if (!failed) {
                failed = true;
                throw new IllegalStateException("WebView unavailable");
            }
            return super.getSettings();
        }
    }

    @Test
    @Config(shadows = WebViewUnavailableOnce.class)
    public void controllerStartIsTriedAgainWhenTheEngineFails() {
        WebViewUnavailableOnce.failed = false;
        BravotraSDK.init(app);
        // Waits until the engine's first attempt has hit the throwing getSettings.
        assertTrue(ScriptPlayer.idleUntil(() -> WebViewUnavailableOnce.failed, 20000));
        // Advances the main looper's clock by 200 ms so a delayed retry of the controller start
        // can run; startReady then expects the second attempt to succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        startReady();
    }

    @Test
    public void serverErrorLeavesNoController() {
        server.failWith(500);
        BravotraSDK.init(app);
        // failWith covers every path, so each request here gets a 500; the wait's result is
        // ignored and only ensures at least two requests went out.
        ScriptPlayer.idleUntil(() -> server.requests().size() >= 2, 20000);
        ScriptPlayer.idleUntil(() -> false, 500);
        assertNull(ControllerEngine.getInstance());
        assertFalse(BravotraSDK.isReady());
    }
}
