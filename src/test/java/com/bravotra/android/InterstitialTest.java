/*
 * Follows an interstitial from load to close. The app creates and loads it, the test answers
 * init(), and the script reports loaded with a response. showInterstitial sends ShowInterstitial
 * with that response, and the script's setHTML starts InterstitialActivity, which is then built
 * with Robolectric from the captured intent. The tests check the listener events in order, the
 * callback scripts the SDK runs, the activity registry by guid and the logs. guid is set by load
 * and used by every later script call.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Qualifiers give a 1024x768 landscape screen, which the load reports as the ad space size and the
 * activity keeps as its orientation.
 */
@Config(qualifiers = "w1024dp-h768dp-land")
public class InterstitialTest extends SdkTest {

    private static final String HTML = "<html><body>ad</body></html>";
    /**
     * The response carries a "moat" key; once setHTML runs, logs under the MoatAnalytics tag
     * appear.
     */
    private static final String RESPONSE = "{\"type\":\"html\",\"ad\":\"<b>ad</b>\",\"moat\":\"1\"}";

    private final List<String> events = new ArrayList<>();
    private BravotraSDK.MFXInterstitial inter;
    private String guid;

    private final BravotraSDK.MFXInterstitialListener listener = new BravotraSDK.MFXInterstitialListener() {
        public void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial i, String code) { events.add("failed: " + code); }
        public void onInterstitialLoaded(BravotraSDK.MFXInterstitial i) { events.add("loaded"); }
        public void onInterstitialShown(BravotraSDK.MFXInterstitial i) { events.add("shown"); }
        public void onInterstitialClosed(BravotraSDK.MFXInterstitial i) { events.add("closed"); }
        public void onInterstitialFinished(BravotraSDK.MFXInterstitial i) { events.add("finished"); }
        public void onInterstitialClicked(BravotraSDK.MFXInterstitial i, String url) { events.add("clicked: " + url); }
    };

    /** Ready SDK and an interstitial created for the published invh. */
    private void create() {
        startReady();
        inter = BravotraSDK.createInterstitial(app, INTER_INVH, listener);
    }

    /** The app loads, the script answers: the InterstitialLoad params. */
    private JSONObject load() throws Exception {
        BravotraSDK.loadInterstitial(inter);
        assertEquals("init();", ScriptPlayer.lastScript());
        ScriptPlayer.answer("null");
        String load = ScriptPlayer.lastScript();
        assertTrue(load, load.startsWith("InterstitialLoad("));
        // Takes the text between the first '(' and the last ')', so parentheses inside the JSON do
        // not cut it short.
        JSONObject params = new JSONObject(load.substring(load.indexOf('(') + 1, load.lastIndexOf(')')));
        guid = params.getString("guid");
        // The response given here is kept by the SDK and comes back as "resp" in ShowInterstitial.
        listenerApi().interstitialLoaded(guid, RESPONSE);
        assertTrue(ScriptPlayer.idleUntil(() -> events.contains("loaded"), 5000));
        return params;
    }

    /** The script's setHTML: the intent it started. */
    private Intent setHtml() {
        controllerApi().setHTML(guid, HTML, RESPONSE, "cbHtml");
        // setHTML starts the activity through the main looper; waits up to 5000 for its intent.
        assertTrue(ScriptPlayer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        return shadowOf(app).getNextStartedActivity();
    }

    private static ControllerEngine.ControllerAPI controllerApi() {
        return ScriptPlayer.bridge("MFXController");
    }

    private static ControllerEngine.ListenerAPI listenerApi() {
        return ScriptPlayer.bridge("MFXListener");
    }

    private static WebView adView(InterstitialActivity activity) {
        // The ad WebView is expected as the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void appLoadsShowsAndClosesAnInterstitial() throws Exception {
        create();
        BravotraSDK.showInterstitial(inter);
        // Showing before a load is reported through the load-failed callback with this message,
        // not thrown.
        assertEquals(Arrays.asList("failed: please call show() only after onInterstitialLoaded"), events);
        events.clear();

        JSONObject load = load();
        assertEquals(INTER_INVH, load.getString("invh"));
        assertEquals(1024, load.getInt("adspace_width"));
        assertEquals(768, load.getInt("adspace_height"));

        BravotraSDK.showInterstitial(inter);
        // The regex keeps only the argument between ShowInterstitial( and the closing );.
        JSONObject show = new JSONObject(ScriptPlayer.lastScript().replaceAll("^ShowInterstitial\\((.*)\\);$", "$1"));
        assertEquals(guid, show.getString("guid"));
        assertEquals(RESPONSE, show.getString("resp"));

        Intent started = setHtml();
        assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(ShadowLog.getLogsForTag("MoatAnalytics").isEmpty());

        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, started).setup().get();
        assertEquals(HTML, shadowOf(adView(activity)).getLastLoadDataWithBaseURL().data);
        assertEquals("cbHtml(null,null);", ScriptPlayer.lastScript());
        // The activity registers itself under the guid, so script calls by guid reach it.
        assertSame(activity, ControllerEngine.getInterstitialActivityByGUID(guid));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        controllerApi().CloseAd(guid);
        assertTrue(ScriptPlayer.idleUntil(activity::isFinishing, 5000));
        // CloseAd finishes the activity, and the app saw shown, closed and finished after loaded,
        // with no click.
        assertEquals(Arrays.asList("loaded", "shown", "closed", "finished"), events);

        BravotraSDK.releaseInterstitial(inter);
        assertEquals("DeallocatedInterstitial('" + guid + "','" + INTER_INVH + "');", ScriptPlayer.lastScript());
    }

    @Test
    public void activityClicksAnswersTagCallsAndLeavesOnBack() throws Exception {
        create();
        load();
        ActivityController<InterstitialActivity> ctl = Robolectric.buildActivity(InterstitialActivity.class, setHtml()).setup();
        InterstitialActivity activity = ctl.get();
        WebView ad = adView(activity);

        // a link the ad opens is a click, and goes to the in-app browser
        assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://adv.example/landing"));
        assertTrue(ScriptPlayer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://adv.example/landing", browser.getStringExtra("url"));

        // the script calls a function of the ad's page and gets its answer
        controllerApi().callFunc(guid, "adFunc", "{\"a\":1}", "cbTag");
        assertTrue(ScriptPlayer.idleUntil(() -> "adFunc({\"a\":1})".equals(shadowOf(ad).getLastEvaluatedJavascript()), 5000));
        shadowOf(ad).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        assertEquals("cbTag(null,\"42\");", ScriptPlayer.lastScript());

        // back closes the ad; once gone, the interstitial is deallocated and reports no more
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        ctl.pause().stop().destroy();
        assertNull(ControllerEngine.getInterstitialActivityByGUID(guid));
        assertEquals("DeallocatedInterstitial('" + guid + "','" + INTER_INVH + "');", ScriptPlayer.lastScript());
        assertEquals(Arrays.asList("loaded", "shown", "clicked: https://adv.example/landing", "closed", "finished"), events);
    }

    @Test
    public void cpmIsFoundUnderNestedKeysInEitherCase() throws Exception {
        // getCPM finds the price under nested keys in upper or lower case, reading the number
        // either as a string such as "2" or as a plain number.
        assertEquals(1.5, MFXUtils.getCPM(new JSONObject("{\"ad\":{\"REQUEST\":{\"cpmprice\":1.5}}}")), 0);
        assertEquals(2.0, MFXUtils.getCPM(new JSONObject("{\"ad\":{\"HEADERS\":{\"x-pricing-cpm\":\"2\"}}}")), 0);
        assertEquals(3.0, MFXUtils.getCPM(new JSONObject("{\"headers\":{\"x-pricing-cpm\":3}}")), 0);
    }

    @Test
    public void activityWithoutHtmlReportsTheCrash() throws Exception {
        create();
        load();
        Intent started = setHtml();
        Robolectric.buildActivity(InterstitialActivity.class, started).setup();

        // the HTML is taken once: a second activity for it has nothing to show
        ShadowLog.clear();
        // The first activity already took the HTML, so this second one, only created, finishes at
        // once, answers cbHtml with the quoted error, logs it twice and fires no closed or
        // finished event.
        InterstitialActivity again = Robolectric.buildActivity(InterstitialActivity.class, started).create().get();
        String error = "no interstitial html for " + guid;
        assertTrue(again.isFinishing());
        assertEquals("cbHtml(" + JSONObject.quote(error) + ",null);", ScriptPlayer.lastScript());
        assertTrue(ShadowLog.getLogsForTag("BravotraSDK").stream().anyMatch(l -> l.msg.equals("### MFXInterstitial crashed: " + error)));
        assertTrue(ShadowLog.getLogsForTag("BravotraSDK").stream().anyMatch(l -> l.msg.equals("error: " + error)));
        assertEquals(Arrays.asList("loaded", "shown"), events);
    }
}
