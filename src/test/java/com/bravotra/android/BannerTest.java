/*
 * Drives a banner through its whole life against the scripted controller. The SDK is readied, and
 * a banner is created, attached to a FrameLayout and loaded. The test answers the init() call,
 * then plays the script side through the MFXController and MFXListener bridges. Each test checks
 * what reaches the layout's WebView, which callback script the SDK runs in reply, and which
 * listener events the app sees and in what order. The listener, the events list and the banner
 * field are shared, so loadBanner must run before any check that compares a callback's banner with
 * the field.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BannerTest extends SdkTest {

    /**
     * Each entry ends with whether the callback got the banner created in loadBanner, so
     * "loaded:true" shows the SDK hands back that same object.
     */
    private final List<String> events = new ArrayList<>();
    private BravotraSDK.MFXBanner banner;

    private final BravotraSDK.MFXBannerListener listener = new BravotraSDK.MFXBannerListener() {
        public void onBannerLoadFailed(BravotraSDK.MFXBanner b, String code) { events.add("failed:" + code + ":" + (b == banner)); }
        public void onBannerLoaded(BravotraSDK.MFXBanner b) { events.add("loaded:" + (b == banner)); }
        public void onBannerShown(BravotraSDK.MFXBanner b) { events.add("shown:" + (b == banner)); }
        public void onBannerClosed(BravotraSDK.MFXBanner b) { events.add("closed:" + (b == banner)); }
        public void onBannerFinished(BravotraSDK.MFXBanner b) { events.add("finished:" + (b == banner)); }
        public void onBannerClicked(BravotraSDK.MFXBanner b, String url) { events.add("clicked:" + url + ":" + (b == banner)); }
    };

    private FrameLayout layout;

    /** A ready SDK, a 320x50 banner in a layout, loaded: returns the BannerLoad request. */
    private JSONObject loadBanner() throws Exception {
        startReady();
        banner = BravotraSDK.createBanner(app, 320, 50, BANNER_INVH, listener);
        layout = new FrameLayout(app);
        BravotraSDK.addBannerViewTo(banner, layout);
        // Loading makes the SDK ask the controller to run init() first; answerInit answers it so
        // that the BannerLoad request follows.
        BravotraSDK.loadBanner(banner);
        return answerInit();
    }

    private JSONObject answerInit() throws Exception {
        // The load waits on init(); answering it with null is what lets the SDK go on to run
        // BannerLoad.
        assertEquals("init();", ScriptPlayer.lastScript());
        ScriptPlayer.answer(null);
        String load = ScriptPlayer.lastScript();
        assertTrue(load, load.startsWith("BannerLoad(") && load.endsWith(");"));
        // Cuts the "BannerLoad(" prefix and the two closing characters ");" to leave the JSON
        // argument, e.g. BannerLoad({"guid":"g"}); gives {"guid":"g"}.
        return new JSONObject(load.substring("BannerLoad(".length(), load.length() - 2));
    }

    private static ControllerEngine.ControllerAPI controller() {
        return ScriptPlayer.bridge("MFXController");
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private WebView adView() {
        // The ad WebView is expected as the layout's first child; once CloseAd has run, the layout
        // is empty and this returns null.
        return (WebView) layout.getChildAt(0);
    }

    @Test
    public void bannerLoadsShowsAndReportsToTheApp() throws Exception {
        JSONObject req = loadBanner();
        String guid = req.getString("guid");
        assertEquals(BANNER_INVH, req.getString("invh"));
        assertEquals(320, req.getInt("adspace_width"));
        assertEquals(50, req.getInt("adspace_height"));
        // No floor price was set, so the request carries no r_floor key at all rather than a zero.
        assertFalse(req.has("r_floor"));

        controller().setHTML(guid, "<div>ad</div>", "{\"ad\":\"x\",\"type\":\"html\"}", "cbHtml");
        // setHTML posts its view work to the main looper; idling runs it so the WebView exists
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layout.getChildCount());
        assertEquals("<div>ad</div>", shadowOf(adView()).getLastLoadDataWithBaseURL().data);
        // The SDK answers the script's named callback with (error, result), and both are null on
        // success.
        assertEquals("cbHtml(null,null);", ScriptPlayer.lastScript());

        ControllerEngine.ListenerAPI script = ScriptPlayer.bridge("MFXListener");
        script.bannerLoaded(guid);
        script.bannerShown(guid);
        script.bannerClicked(guid, "https://click.example/");
        script.bannerClosed(guid);
        script.bannerFinished(guid);
        // Listener calls reach the app only once the main looper is idled, and the list keeps the
        // order of the script calls.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded:true", "shown:true", "clicked:https://click.example/:true", "closed:true", "finished:true"), events);

        // CloseAd takes the ad view out of the layout the app supplied.
        controller().CloseAd(guid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void unreadableResponseAnswersTheErrorAndShowsNothing() throws Exception {
        String guid = loadBanner().getString("guid");
        controller().setHTML(guid, "<div>ad</div>", "not json", "cbHtml");
        shadowOf(Looper.getMainLooper()).idle();
        // An unparseable response makes the SDK answer cbHtml with a quoted, non-empty error and a
        // null result, and the WebView is never given the HTML.
        assertTrue(ScriptPlayer.lastScript(), ScriptPlayer.lastScript().matches("cbHtml\\(\".+\",null\\);"));
        assertEquals(null, shadowOf(adView()).getLastLoadDataWithBaseURL());
    }

    @Test
    public void tagFunctionsAndLinksRunInTheAdView() throws Exception {
        String guid = loadBanner().getString("guid");
        controller().callFunc(guid, "setVolume", "{\"v\":1}", "cbFunc");
        shadowOf(Looper.getMainLooper()).idle();
        // callFunc builds name(args) from the function name and JSON argument and evaluates it in
        // the ad's WebView; the page's value, here 42, returns to the script as the callback's
        // quoted result.
        assertEquals("setVolume({\"v\":1})", shadowOf(adView()).getLastEvaluatedJavascript());
        shadowOf(adView()).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        assertEquals("cbFunc(null,\"42\");", ScriptPlayer.lastScript());

        // Returning true keeps the WebView from loading the link itself; the SDK opens it in
        // InAppBrowser, with the URL in the "url" extra.
        assertTrue(shadowOf(adView()).getWebViewClient().shouldOverrideUrlLoading(adView(), "https://adv.example/page"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://adv.example/page", opened.getStringExtra("url"));
    }

    @Test
    public void refreshFollowsTheAppRate() throws Exception {
        String guid = loadBanner().getString("guid");
        BravotraSDK.setBannerRefresh(banner, 30);
        BravotraSDK.setBannerRefresh(banner, 5);  // below the minimum: 30 stays
        BravotraSDK.setBannerFloorPrice(banner, 1.5f);
        // SetRefreshTimeout arms the timer at the app rate: at 29 s the last script is still the
        // first BannerLoad, and at 30 s a new init() starts the next load.
        controller().SetRefreshTimeout(guid);
        idleFor(29);
        assertTrue(ScriptPlayer.lastScript().startsWith("BannerLoad("));
        idleFor(1);
        JSONObject again = answerInit();
        assertEquals(guid, again.getString("guid"));
        // A floor set after the first load still reaches the refreshed request; 1.5f compares to
        // 1.5 within the tolerance.
        assertEquals(1.5, again.getDouble("r_floor"), 0.001);

        // A rate of 0 stops refresh: 120 s later the refreshed BannerLoad is still the last script
        // run.
        BravotraSDK.setBannerRefresh(banner, 0);
        controller().SetRefreshTimeout(guid);
        idleFor(120);
        assertTrue(ScriptPlayer.lastScript().startsWith("BannerLoad("));
    }

    @Test
    public void pauseHoldsTheRefreshAndTheAdUntilResume() throws Exception {
        String guid = loadBanner().getString("guid");
        controller().setHTML(guid, "<div>ad</div>", "{}", "cbHtml");
        BravotraSDK.setBannerRefresh(banner, 30);
        controller().SetRefreshTimeout(guid);
        shadowOf(Looper.getMainLooper()).idle();

        BravotraSDK.onPause(app);
        // OnPause gets the live guids as a JSON array, quoted as one JavaScript string.
        assertEquals("OnPause('[\"" + guid + "\"]');", ScriptPlayer.lastScript());
        assertTrue(shadowOf(adView()).wasOnPauseCalled());
        // 60 s pass while paused with a 30 s refresh due, yet nothing is run after OnPause.
        idleFor(60);
        assertTrue(ScriptPlayer.lastScript().startsWith("OnPause("));

        BravotraSDK.onResume(app);
        assertTrue(shadowOf(adView()).wasOnResumeCalled());
        assertEquals("OnResume('[\"" + guid + "\"]');", ScriptPlayer.lastScript());
        shadowOf(Looper.getMainLooper()).idle();  // the refresh fell due while paused
        // The refresh held back during the pause now runs, shown by the init() that starts its
        // load.
        assertEquals("init();", ScriptPlayer.lastScript());

        BravotraSDK.releaseBanner(banner);
        // Releasing tells the script both the guid and the invh of the banner.
        assertEquals("DeallocatedBanner('" + guid + "','" + BANNER_INVH + "');", ScriptPlayer.lastScript());
    }

    @Test
    public void loadWaitsForTheControllerAndUnknownInvhFails() throws Exception {
        BravotraSDK.init(app);
        // Only init is called, so the controller exists before its page has finished loading.
        assertTrue(ScriptPlayer.idleUntil(() -> ControllerEngine.getInstance() != null, 20000));
        // A condition that never holds makes idleUntil just idle for the given time.
        ScriptPlayer.idleUntil(() -> false, 50);
        banner = BravotraSDK.createBanner(app, 320, 50, BANNER_INVH, listener);
        BravotraSDK.loadBanner(banner);
        idleFor(1);
        // Until the page load finishes, the banner load is held and no script runs; finishPageLoad
        // lets the held init() go out.
        assertEquals(null, ScriptPlayer.lastScript());
        ScriptPlayer.finishPageLoad();
        idleFor(1);
        assertEquals("init();", ScriptPlayer.lastScript());

        banner = BravotraSDK.createBanner(app, 320, 50, "inv-unknown", listener);
        BravotraSDK.loadBanner(banner);
        shadowOf(Looper.getMainLooper()).idle();
        // An invh outside the publications fails with "Illegal inventory hash" through the
        // listener, and the banner passed back is the new one.
        assertEquals(List.of("failed:Illegal inventory hash:true"), events);
    }
}
