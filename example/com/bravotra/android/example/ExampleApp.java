/*
 * Runs the SDK end to end inside a Robolectric test and prints each stage. The StandInServer is
 * given the config, publication and controller script for the app's package before
 * BravotraSDK.init runs. The test waits for the controller, then builds a banner, attaches it to a
 * FrameLayout and loads it. After that the test plays the controller itself through ScriptPlayer,
 * and each step idles until the work posted by the step before it has run.
 */
package com.bravotra.android.example;

import android.app.Application;
import android.widget.FrameLayout;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;
import com.bravotra.android.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shortest host app: init, then one banner in a layout with a listener that prints its
 * events. Robolectric is the host, the stand-in server answers the SDK, and ScriptPlayer plays
 * the controller script. Run: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Serves as both the publication's invh and the banner's, so the stored publication and the
     * banner load refer to the same entry.
     */
    static final String INVH = "example-banner";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(443, "stubs/standin.p12");
        // The served data is keyed by the package name Robolectric runs under, and all three
        // fields are filled before init.
        StandInServer.App data = server.app(app.getPackageName());
        data.config = "{\"ssp_url\":\"https://ssp.example/bid\",\"convoy_version\":\"12\",\"TTL\":3600000}";
        data.publications = "[{\"invh\":\"" + INVH + "\",\"features\":{\"open_in_external\":false}}]";
        data.scripts = "{\"controller.html\":\"<html><script>/* controller */</script></html>\"}";

        // the app
        BravotraSDK.init(app);

        // Idles until the ControllerEngine singleton exists, with 20000 as the limit.
        ScriptPlayer.idleUntil(() -> ControllerEngine.getInstance() != null, 20000);
        System.out.println("stored ssp_url: " + MFXStorage.sharedInstance(app).getPrefString("ssp_url", ""));
        System.out.println("stored convoy_version: " + MFXStorage.sharedInstance(app).getPrefString("convoy_version", ""));
        System.out.println("publication for " + INVH + ": " + MFXConfiguration.sharedInstance(app).getPublicationForInvh(INVH));
        System.out.println("controller engine built from the served script, ready: " + BravotraSDK.isReady());
        // isReady is printed before and after the page load finishes, so the two lines show
        // whether readiness waits for it.
        ScriptPlayer.finishPageLoad();
        System.out.println("controller page loaded, ready: " + BravotraSDK.isReady());

        // the app
        FrameLayout layout = new FrameLayout(app);
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, INVH, new BravotraSDK.MFXBannerListener() {
            public void onBannerLoadFailed(BravotraSDK.MFXBanner b, String code) { System.out.println("app: banner failed: " + code); }
            public void onBannerLoaded(BravotraSDK.MFXBanner b) { System.out.println("app: banner loaded"); }
            public void onBannerShown(BravotraSDK.MFXBanner b) { System.out.println("app: banner shown"); }
            public void onBannerClosed(BravotraSDK.MFXBanner b) { System.out.println("app: banner closed"); }
            public void onBannerFinished(BravotraSDK.MFXBanner b) { System.out.println("app: banner finished"); }
            public void onBannerClicked(BravotraSDK.MFXBanner b, String url) { System.out.println("app: banner clicked " + url); }
        });
        BravotraSDK.addBannerViewTo(banner, layout);
        BravotraSDK.loadBanner(banner);

        // the controller script, played
        ScriptPlayer.idleUntil(() -> "init();".equals(ScriptPlayer.lastScript()), 5000);
        // The init() call is answered with "null", and the last script after that is printed as
        // the load call.
        ScriptPlayer.answer("null");
        String load = ScriptPlayer.lastScript();
        System.out.println("script got: " + load);
        // The guid names the banner in the controller map, and every bridge call below passes it.
        String guid = ScriptPlayer.lastGuid();
        ControllerEngine.ControllerAPI controller = ScriptPlayer.bridge("MFXController");
        ControllerEngine.ListenerAPI listener = ScriptPlayer.bridge("MFXListener");
        // The ad response must be JSON object text, because BannerInner.setTagHTML rejects
        // anything else; "onSetHTML" is the callback id.
        controller.setHTML(guid, "<html><body>an ad</body></html>", "{\"ad\":\"<b>ad</b>\",\"type\":\"html\"}", "onSetHTML");
        listener.bannerLoaded(guid);
        listener.bannerShown(guid);
        // The condition is never true, so this just idles for 200 and lets the main-thread work
        // posted by the bridge calls run.
        ScriptPlayer.idleUntil(() -> false, 200);
        // addBannerViewTo put the WebView here, so a count of 1 means the banner is still
        // attached.
        System.out.println("views in the app's layout: " + layout.getChildCount());
        server.stop();
    }
}
