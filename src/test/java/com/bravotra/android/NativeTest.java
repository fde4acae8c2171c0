/*
 * Covers native ads from request to click. Setters on MFXNative shape the NativeLoad request, the
 * script answers through nativeReady or nativeError on the MFXListener bridge, and the SDK parses
 * the OpenRTB-style response into texts, image URLs and a link for the app. loadNativeImages then
 * fetches the images from files put on the server and reports when they are ready. A layout
 * registered for interaction opens the link on tap. The events list records listener calls in
 * order, and the tests wait on it because the calls come asynchronously.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bravotra.android.BravotraSDK.MFXNative;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.ScriptPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class NativeTest extends SdkTest {

    /**
     * The server answers these URLs from files put with putFile; a path never put fails to load.
     */
    private static final String IMG = "https://sdk.adserver.example/img/";
    /**
     * Asset ids 1 to 4 carry the title, icon, main image and description, matching the ids in the
     * request.
     */
    private static final String RESPONSE = "{\"native\":{\"ver\":\"1.2\",\"assets\":["
            + "{\"id\":1,\"title\":{\"text\":\"Fresh coffee\"}},"
            + "{\"id\":2,\"img\":{\"url\":\"" + IMG + "icon.png\",\"w\":50,\"h\":50}},"
            + "{\"id\":3,\"img\":{\"url\":\"" + IMG + "main.png\",\"w\":300,\"h\":250}},"
            + "{\"id\":4,\"data\":{\"value\":\"Roasted this morning\"}}],"
            + "\"link\":{\"url\":\"https://shop.example/coffee\"},"
            + "\"eventtrackers\":[{\"event\":1,\"method\":1,\"url\":\"https://track.example/imp\"}]}}";

    private final List<String> events = new ArrayList<>();

    private final BravotraSDK.MFXNativeListener listener = new BravotraSDK.MFXNativeListener() {
        public void onNativeLoaded(MFXNative ad) { events.add("loaded"); }
        public void onNativeImagesReady(MFXNative ad) { events.add("images"); }
        public void onNativeLoadFailed(MFXNative ad, String code) { events.add("failed: " + code); }
        public void onNativeClicked(MFXNative ad) { events.add("clicked"); }
    };

    @Test
    public void appLoadsNativeGetsItsPartsImagesAndClicks() throws Exception {
        startReady();
        server.putFile("/img/icon.png", png(50, 50));
        server.putFile("/img/main.png", png(300, 250));
        MFXNative ad = BravotraSDK.createNative(app, NATIVE_INVH, listener);
        // true marks each asset as required, and the number sets its length or size.
        BravotraSDK.setNativeAdTitle(ad, true, 25);
        BravotraSDK.setNativeAdDesc(ad, true, 90);
        BravotraSDK.setNativeAdIconImage(ad, true, 50);
        BravotraSDK.setNativeAdMainImage(ad, true, 300, 250);
        BravotraSDK.setNativeAdContext(ad, MFXNative.NativeAdContext.CONTENT);
        BravotraSDK.setNativeAdPlacementType(ad, MFXNative.NativeAdPlacementType.IN_FEED);

        JSONObject params = load(ad);
        String guid = params.getString("guid");
        assertEquals(NATIVE_INVH, params.getString("invh"));
        assertFalse(params.has("r_floor"));
        JSONObject request = params.getJSONObject("request");
        assertEquals(1, request.getInt("context"));
        assertEquals(1, request.getInt("plcmttype"));
        // Assets come in a fixed order with ids 1 to 4; the icon's single size gives 50x50, and
        // the description becomes a data asset with length 90.
        assertEquals("[{\"id\":1,\"required\":1,\"title\":{\"len\":25}},"
                + "{\"id\":2,\"required\":1,\"img\":{\"type\":1,\"w\":50,\"h\":50}},"
                + "{\"id\":3,\"required\":1,\"img\":{\"type\":3,\"w\":300,\"h\":250}},"
                + "{\"id\":4,\"required\":1,\"data\":{\"type\":2,\"len\":90}}]", request.getJSONArray("assets").toString());
        assertEquals(1, request.getJSONArray("eventtrackers").getJSONObject(0).getInt("event"));

        listenerAPI().nativeReady(guid, RESPONSE);
        assertTrue(ScriptPlayer.idleUntil(() -> events.contains("loaded"), 5000));
        // Texts are keyed title and desc, image URLs icon and main, and the link comes from
        // link.url.
        assertEquals("Fresh coffee", BravotraSDK.getNativeTexts(ad).get("title"));
        assertEquals("Roasted this morning", BravotraSDK.getNativeTexts(ad).get("desc"));
        assertEquals(IMG + "icon.png", BravotraSDK.getNativeImageUrls(ad).get("icon"));
        assertEquals(IMG + "main.png", BravotraSDK.getNativeImageUrls(ad).get("main"));
        assertEquals("https://shop.example/coffee", BravotraSDK.getNativeLink(ad));

        BravotraSDK.loadNativeImages(ad);
        // Images download in the background; waits up to 20000 for the ready event.
        assertTrue(ScriptPlayer.idleUntil(() -> events.contains("images"), 20000));
        Map<String, Bitmap> bitmaps = BravotraSDK.getNativeImageBitmaps(ad);
        assertEquals(50, bitmaps.get("icon").getWidth());
        assertEquals(250, bitmaps.get("main").getHeight());
        assertEquals(300, bitmaps.get("main").getWidth());

        FrameLayout layout = new FrameLayout(app);
        // Registering the layout makes a tap on it open the ad's link in InAppBrowser.
        BravotraSDK.registerNativeForInteraction(app, ad, layout);
        layout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://shop.example/coffee", opened.getStringExtra("url"));

        listenerAPI().nativeClick(guid);
        assertTrue(ScriptPlayer.idleUntil(() -> events.contains("clicked"), 5000));

        BravotraSDK.releaseNative(ad);
        // Releasing sends DeallocatedNative with guid and invh and removes the guid from the
        // registry.
        assertEquals("DeallocatedNative('" + guid + "','" + NATIVE_INVH + "');", ScriptPlayer.lastScript());
        assertNull(ControllerEngine.getNativeByGUID(guid));
    }

    @Test
    public void errorsAndUnreadableResponsesFailTheLoad() throws Exception {
        startReady();
        MFXNative ad = BravotraSDK.createNative(app, NATIVE_INVH, listener);
        // The floor set on the ad appears as r_floor in the load params.
        BravotraSDK.setNativeFloorPrice(ad, 0.5f);
        JSONObject params = load(ad);
        String guid = params.getString("guid");
        assertEquals(0.5, params.getDouble("r_floor"), 0.0001);
        // no requirement set: only the trackers are asked for
        assertEquals(new JSONArray().toString(), params.getJSONObject("request").getJSONArray("assets").toString());
        // No context was set, so the key is left out.
        assertFalse(params.getJSONObject("request").has("context"));

        // An error passes its text through; "<html>" is not JSON and {"assets":[]} has no native
        // object, so both fail as unreadable, three failures in all with no loaded event.
        listenerAPI().nativeError(guid, "No fill");
        listenerAPI().nativeReady(guid, "<html>");
        listenerAPI().nativeReady(guid, "{\"assets\":[]}");
        assertTrue(ScriptPlayer.idleUntil(() -> events.size() == 3, 5000));
        assertEquals("failed: No fill", events.get(0));
        for (String e : events.subList(1, 3)) {
            assertTrue(e, e.startsWith("failed: Unreadable native response"));
        }
        // After only failed loads the ad has no link.
        assertNull(BravotraSDK.getNativeLink(ad));

        // a response without images is ready at once; a tap before any link opens nothing
        BravotraSDK.loadNativeImages(ad);
        assertTrue(ScriptPlayer.idleUntil(() -> events.contains("images"), 5000));
        // With no images to fetch, the ready event still fires and the bitmap map is empty.
        assertTrue(BravotraSDK.getNativeImageBitmaps(ad).isEmpty());
        BravotraSDK.callToActionClicked(ad);
        shadowOf(Looper.getMainLooper()).idle();
        // With no link, the call-to-action starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loadWaitsForControllerMissingImagesAreSkippedCrashesReported() throws Exception {
        BravotraSDK.init(app);
        assertTrue(ScriptPlayer.idleUntil(() -> ControllerEngine.getInstance() != null, 20000));
        ScriptPlayer.idleUntil(() -> false, 50);
        MFXNative ad = BravotraSDK.createNative(app, NATIVE_INVH, listener);
        BravotraSDK.loadNative(ad);
        // The load was asked before the page finished; finishing it and idling a second lets the
        // held init() run.
        ScriptPlayer.finishPageLoad();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("init();", ScriptPlayer.lastScript());
        ScriptPlayer.answer("null");
        String guid = new JSONObject(ScriptPlayer.lastScript().replaceAll("^NativeLoad\\((.*)\\);$", "$1")).getString("guid");
        // The ad is registered under its guid from the moment of its load.
        assertNotNull(ControllerEngine.getNativeByGUID(guid));

        // the main image is not on the server
        server.putFile("/img/icon.png", png(50, 50));
        listenerAPI().nativeReady(guid, RESPONSE);
        assertTrue(ScriptPlayer.idleUntil(() -> events.contains("loaded"), 5000));
        BravotraSDK.loadNativeImages(ad);
        assertTrue(ScriptPlayer.idleUntil(() -> events.contains("images"), 20000));
        // The main image fails to fetch and is skipped, leaving only the icon.
        assertEquals("[icon]", BravotraSDK.getNativeImageBitmaps(ad).keySet().toString());

        BravotraSDK.setNativeListener(ad, new BravotraSDK.MFXNativeListener() {
            // An exception thrown by the app's listener is caught and logged as "MFXNative
            // crashed:" with the exception text, not passed to the caller.
            public void onNativeLoaded(MFXNative a) { throw new IllegalStateException("app bug"); }
            public void onNativeImagesReady(MFXNative a) { }
            public void onNativeLoadFailed(MFXNative a, String code) { }
            public void onNativeClicked(MFXNative a) { }
        });
        ShadowLog.clear();
        listenerAPI().nativeReady(guid, RESPONSE);
        assertTrue(ScriptPlayer.idleUntil(() -> ShadowLog.getLogsForTag("BravotraSDK").stream()
                .anyMatch(l -> l.msg.contains("MFXNative crashed: java.lang.IllegalStateException: app bug")), 5000));
    }

    private JSONObject load(MFXNative ad) throws Exception {
        BravotraSDK.loadNative(ad);
        assertEquals("init();", ScriptPlayer.lastScript());
        ScriptPlayer.answer("null");
        String js = ScriptPlayer.lastScript();
        assertTrue(js, js.startsWith("NativeLoad(") && js.endsWith(");"));
        // Cuts "NativeLoad(" and the closing ");" to leave the JSON argument.
        return new JSONObject(js.substring("NativeLoad(".length(), js.length() - 2));
    }

    private static ControllerEngine.ListenerAPI listenerAPI() {
        return ScriptPlayer.bridge("MFXListener");
    }

    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real PNG of the given size, so decoding yields those dimensions.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
