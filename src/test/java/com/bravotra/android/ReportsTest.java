/*
 * Checks that the SDK's crash reports reach Logcat under the BravotraSDK tag and that event logs
 * are posted to the server's logs path only when an ad response turns them on. loadAndShow drives
 * one interstitial in the order the controller script would: load, answer the evaluate call,
 * deliver the ad through the MFXListener bridge, show, then hand over the HTML through the
 * MFXController bridge. sentLogs flattens every posted JSON array into single log objects so
 * assertions can search them by message.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ReportsTest extends SdkTest {

    /**
     * Matches a substring against every Logcat entry recorded under the BravotraSDK tag, so lines
     * with extra text around the message still count.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("BravotraSDK").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Loads and shows an interstitial the way the script answers, with this ad response. */
    private void loadAndShow(BravotraSDK.MFXInterstitialListener appListener, String response) {
        BravotraSDK.MFXInterstitial ad = BravotraSDK.createInterstitial(app, INTER_INVH, appListener);
        BravotraSDK.loadInterstitial(ad);
        // Returns null to the load's evaluate callback, as the script would; the guid is then
        // parsed from the last evaluated script, the load call.
        ScriptPlayer.answer("null");
        String guid = ScriptPlayer.lastGuid();
        ControllerEngine.ListenerAPI listener = ScriptPlayer.bridge("MFXListener");
        listener.interstitialLoaded(guid, response);
        // An always-false condition makes idleUntil simply run the main looper for about 50 ms, so
        // work posted by interstitialLoaded runs before show.
        ScriptPlayer.idleUntil(() -> false, 50);
        BravotraSDK.showInterstitial(ad);
        assertTrue(ScriptPlayer.lastScript().startsWith("ShowInterstitial("));
        ControllerEngine.ControllerAPI controller = ScriptPlayer.bridge("MFXController");
        // The same guid ties this HTML to the interstitial that was just shown.
        controller.setHTML(guid, "<html>ad</html>", response, "cb1");
    }

    /**
     * Each posted body is a JSON array of log objects; a body that does not parse fails the test
     * through AssertionError instead of being skipped.
     */
    private static List<JSONObject> sentLogs() {
        List<JSONObject> sent = new ArrayList<>();
        try {
            for (String body : server.logs()) {
                JSONArray arr = new JSONArray(body);
                for (int i = 0; i < arr.length(); i++) {
                    sent.add(arr.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return sent;
    }

    @Test
    public void crashReportsReachTheLog() {
        // The three messages differ so that one hook's log line can't satisfy another hook's
        // assertion.
        MFXUtils.call_onBannerFailed(app, "b-msg");
        MFXUtils.call_onInterstitialFailed(app, "i-msg");
        MFXUtils.call_onNativeFailed(app, "n-msg");
        assertTrue(logged("### MFXBanner crashed: b-msg"));
        assertTrue(logged("### MFXInterstitial crashed: i-msg"));
        assertTrue(logged("### MFXNative crashed: n-msg"));
    }

    @Test
    public void crashInPostedWorkIsReportedAndTheAppGoesOn() {
        startReady();
        loadAndShow(new BravotraSDK.MFXInterstitialListener() {
            public void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial i, String code) { }
            // Throwing from the app's own callback checks that the SDK catches the exception in
            // its posted task and logs it, so it never reaches the test.
            public void onInterstitialLoaded(BravotraSDK.MFXInterstitial i) { throw new IllegalStateException("app bug"); }
            public void onInterstitialShown(BravotraSDK.MFXInterstitial i) { }
            public void onInterstitialClosed(BravotraSDK.MFXInterstitial i) { }
            public void onInterstitialFinished(BravotraSDK.MFXInterstitial i) { }
            public void onInterstitialClicked(BravotraSDK.MFXInterstitial i, String url) { }
        }, "{\"ad\":\"x\",\"type\":\"html\"}");
        // The logged text is the exception's toString, class name then message.
        assertTrue(logged("SDK task crashed: java.lang.IllegalStateException: app bug"));
    }

    @Test
    public void eventLogsReachTheServerOnlyWhenTheResponseTurnsThemOn() throws Exception {
        startReady();
        loadAndShow(null, "{\"ad\":\"x\",\"type\":\"html\"}");
        // Half a second of looper time gives any log the SDK would post the chance to reach the
        // server before the count is checked.
        ScriptPlayer.idleUntil(() -> false, 500);
        assertEquals("flag off: nothing sent", 0, server.logs().size());

        loadAndShow(null, "{\"ad\":\"x\",\"type\":\"html\",\"BravoTraAnalytics\":\"1\"}");
        // With BravoTraAnalytics set to "1" the logs arrive asynchronously, so sentLogs is re-read
        // on every pass for up to 10 s until onBravoTraAdLoaded appears.
        assertTrue(ScriptPlayer.idleUntil(() -> sentLogs().stream().anyMatch(l -> l.optString("message").equals("onBravoTraAdLoaded")), 10000));
        List<JSONObject> sent = sentLogs();

        // The relative path needs the module root as working directory.
        List<String> source = Files.readAllLines(Paths.get("src/main/java/com/bravotra/android/Ads/InterstitialInner.java"));
        for (String message : new String[]{"Interstitial constructor", "show", "onBravoTraAdLoaded"}) {
            // get() fails with NoSuchElementException if one of the three messages was never sent.
            JSONObject log = sent.stream().filter(l -> l.optString("message").equals(message)).findFirst().get();
            assertEquals("interstitial", log.getString("ad_type"));
            assertEquals(INTER_INVH, log.getString("invh"));
            int line = log.getInt("line");
            assertTrue(message + " logged at its own line", source.get(line - 1).contains("addEventLog(\"" + message + "\""));
        }
    }
}
