/*
 * Base class of every SDK test, run under Robolectric. Before each test it makes the HTTPS server
 * once per JVM, empties it, resets the SDK's static fields and gives the app's package name a
 * config, three publications and a controller page. After each test the static fields are reset
 * again. startReady is the common path from init to a ready SDK that the tests build on.
 */
package com.bravotra.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;
import com.bravotra.android.stubs.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: the stand-in server, the app's data on it, and SDK singletons cleared
 * between tests (Robolectric keeps static state within its sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    /**
     * The invh values listed in the publications answer; tests pass them when creating ads.
     */
    public static final String BANNER_INVH = "inv-banner";
    public static final String INTER_INVH = "inv-inter";
    public static final String NATIVE_INVH = "inv-native";
    /**
     * The script is never run here, so only the page's presence in the scripts answer matters.
     */
    public static final String CONTROLLER = "<html><script>function init(){}</script></html>";

    /**
     * Static, so the server bound to port 443 is made once and shared by every test class in the
     * JVM; binding the same port a second time would fail.
     */
    protected static StandInServer server;

    protected Application app;

    @Before
    public void setUpSdkTest() throws Exception {
        if (server == null) {
            server = new StandInServer(443, "stubs/standin.p12");
        }
        // Emptied first so data, requests and logs from an earlier test can neither answer nor be
        // counted in this one.
        server.clear();
        clearSingletons();
        app = RuntimeEnvironment.getApplication();
        // Keyed by package name, which the server compares with the app_identifier query
        // parameter.
        StandInServer.App data = server.app(app.getPackageName());
        data.config = "{\"ssp_url\":\"https://ssp.example/\",\"convoy_version\":\"7\",\"TTL\":3600000}";
        data.publications = "[{\"invh\":\"" + BANNER_INVH + "\"},{\"invh\":\"" + INTER_INVH + "\"},{\"invh\":\"" + NATIVE_INVH + "\"}]";
        // Double quotes are escaped so the page stays a valid JSON string value; this page has
        // none, so it goes in unchanged.
        data.scripts = "{\"controller.html\":\"" + CONTROLLER.replace("\"", "\\\"") + "\"}";
    }

    @After
    public void tearDownSdkTest() throws Exception {
        clearSingletons();
    }

    /** init, then the controller page loads: the SDK is ready. */
    protected void startReady() {
        BravotraSDK.init(app);
        // init builds the engine asynchronously; up to 20 s is allowed for
        // ControllerEngine.getInstance to return non-null.
        assertTrue("controller engine built", ScriptPlayer.idleUntil(() -> ControllerEngine.getInstance() != null, 20000));
        ScriptPlayer.idleUntil(() -> false, 50);
        // Robolectric's WebView never reports the load on its own, so onPageFinished is called
        // directly, after which the SDK is expected to be ready.
        ScriptPlayer.finishPageLoad();
        assertTrue(BravotraSDK.isReady());
    }

    /**
     * Uses reflection to reset every static field of the listed classes. Maps are emptied in
     * place, which also works on final ones; non-final booleans become false and other non-final
     * references become null. Final non-map fields and numeric primitives are skipped, so their
     * values carry over between tests.
     */
    protected static void clearSingletons() throws Exception {
        for (String name : new String[]{"com.bravotra.android.BravotraSDK", "com.bravotra.android.core.MFXConfiguration",
                "com.bravotra.android.core.MFXStorage", "com.bravotra.android.core.Networking",
                "com.bravotra.android.core.BravotraSettings", "com.bravotra.android.core.javascriptengine.ControllerEngine",
                "com.bravotra.android.core.logging.ReportsQueueManager", "com.bravotra.android.core.logging.BravoTraReport",
                "com.bravotra.android.core.moat.MoatManagerInterstitial", "com.bravotra.android.core.javascriptengine.proxies.ProxyFactory"}) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int m = f.getModifiers();
                // && binds tighter than ||, so non-static fields and non-boolean primitives are
                // skipped while boolean statics go on to the reset.
                if (!Modifier.isStatic(m) || f.getType().isPrimitive() && f.getType() != boolean.class) {
                    continue;
                }
                f.setAccessible(true);
                if (Map.class.isAssignableFrom(f.getType())) {
                    ((Map<?, ?>) f.get(null)).clear();
                } else if (f.getType() == boolean.class && !Modifier.isFinal(m)) {
                    f.setBoolean(null, false);
                } else if (!Modifier.isFinal(m)) {
                    f.set(null, null);
                }
            }
        }
    }
}
