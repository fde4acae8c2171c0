/*
 * Loads one banner, one interstitial and one native ad with null listeners, then checks that
 * onPause and onResume send OnPause and OnResume naming the banner's and the interstitial's guids,
 * and that onDestroy deallocates the native ad and drops it from the controller's registry.
 */
package com.bravotra.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;

import org.junit.Test;

public class LifecycleTest extends SdkTest {

    private static String guidOfLastLoad() {
        // Answers the pending init(); lastGuid then gives the guid of the load that followed.
        ScriptPlayer.answer("null");
        return ScriptPlayer.lastGuid();
    }

    @Test
    public void pauseResumeAndDestroyReachEveryAdAndTheScript() {
        startReady();
        // A null listener is accepted, so only scripts and the registry are checked.
        BravotraSDK.loadBanner(BravotraSDK.createBanner(app, 320, 50, BANNER_INVH, null));
        String banner = guidOfLastLoad();
        BravotraSDK.loadInterstitial(BravotraSDK.createInterstitial(app, INTER_INVH, null));
        String inter = guidOfLastLoad();
        BravotraSDK.loadNative(BravotraSDK.createNative(app, NATIVE_INVH, null));
        String nativeAd = guidOfLastLoad();

        BravotraSDK.onPause(app);
        assertTrue(ScriptPlayer.lastScript().startsWith("OnPause('"));
        // Only the banner and interstitial guids are checked in the pause list.
        assertTrue(ScriptPlayer.lastScript().contains(banner) && ScriptPlayer.lastScript().contains(inter));
        BravotraSDK.onResume(app);
        assertTrue(ScriptPlayer.lastScript().startsWith("OnResume('"));
        assertTrue(ScriptPlayer.lastScript().contains(banner) && ScriptPlayer.lastScript().contains(inter));

        BravotraSDK.onDestroy(app);
        // The last script onDestroy runs is the native ad's DeallocatedNative.
        assertTrue(ScriptPlayer.lastScript().startsWith("DeallocatedNative('" + nativeAd + "'"));
        assertNull(ControllerEngine.getNativeByGUID(nativeAd));
    }
}
