/*
 * Checks where ad clicks go and how cached video is served. InAppBrowser.OpenBrowserWithURL
 * chooses, per URL and per publication, between starting the InAppBrowser activity and sending a
 * plain ACTION_VIEW intent. The browser activity is then built with Robolectric from the captured
 * intent, and its WebView, close button and back key are exercised. The last test runs a local
 * HTTP origin and checks that the SDK's local proxy first streams a video, then serves it from a
 * file copy. find searches the view tree and assertView checks an outgoing view intent.
 */
package com.bravotra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.javascriptengine.proxies.ProxyFactory;
import com.bravotra.android.stubs.ScriptPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ClicksTest extends SdkTest {

    private static final String LANDING = "https://ad.example/landing";

    @Test
    public void clickOpensInAppBrowserThatLoadsAfterItsTimerAndCloses() {
        startReady();
        // The third argument is the invh whose publication features decide whether a link leaves
        // the app.
        InAppBrowser.OpenBrowserWithURL(app, LANDING, INTER_INVH);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), started.getComponent().getClassName());
        assertEquals(LANDING, started.getStringExtra("url"));

        Activity browser = Robolectric.buildActivity(InAppBrowser.class, started).setup().get();
        WebView web = find(browser.getWindow().getDecorView(), WebView.class);
        // The browser holds back its first load on a timer, so right after setup nothing has been
        // loaded; 200 ms of looper time lets it fire.
        assertNull(shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LANDING, shadowOf(web).getLastLoadedUrl());
        // The close button is the first button, at the left of the top bar.
        find(browser.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void backStepsThroughHistoryAndFinishesAtItsStart() {
        InAppBrowser.OpenBrowserWithURL(app, LANDING, INTER_INVH);
        shadowOf(Looper.getMainLooper()).idle();
        Activity browser = Robolectric.buildActivity(InAppBrowser.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        WebView web = find(browser.getWindow().getDecorView(), WebView.class);
        // A link followed in the page loads in the same WebView; a system link leaves it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ad.example/next");
        // Only the last loaded URL is checked: the followed https link replaced the landing page
        // in the same WebView.
        assertEquals("https://ad.example/next", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView keeps no history of its own: record the two pages as a WebView would.
        shadowOf(web).pushEntryToHistory(LANDING);
        shadowOf(web).pushEntryToHistory("https://ad.example/next");
        // A market: link is not loaded in the WebView; it goes out as ACTION_VIEW, and the WebView
        // stays on the https page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.shop");
        assertView(shadowOf(app).getNextStartedActivity(), "market://details?id=com.shop");
        assertEquals("https://ad.example/next", shadowOf(web).getLastLoadedUrl());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two pages in history, back steps back once and returns true without finishing; with
        // no earlier page, the next back finishes the activity.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(browser.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void closingBeforeTheDelayedLoadCancelsIt() {
        // Both close paths run, the button first and then the back key, each on a fresh browser,
        // before the delayed load could fire.
        for (boolean back : new boolean[]{false, true}) {
            InAppBrowser.OpenBrowserWithURL(app, LANDING, INTER_INVH);
            shadowOf(Looper.getMainLooper()).idle();
            Activity browser = Robolectric.buildActivity(InAppBrowser.class, shadowOf(app).getNextStartedActivity()).setup().get();
            if (back) {
                browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                find(browser.getWindow().getDecorView(), Button.class).performClick();
            }
            assertTrue(browser.isFinishing());
            // Idling past the 200 ms delay after the close must raise nothing, so the pending load
            // may not act on the finished activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void externalPublicationsAndSystemUrlsGoOutAsViewIntents() {
        // Publications are set on the server before start so that the flag is known per invh:
        // BANNER_INVH opens links externally and INTER_INVH does not.
        server.app(app.getPackageName()).publications = "[{\"invh\":\"" + BANNER_INVH + "\",\"features\":{\"open_in_external\":true}},"
                + "{\"invh\":\"" + INTER_INVH + "\",\"features\":{\"open_in_external\":false}}]";
        startReady();
        String[][] cases = {
                {LANDING, BANNER_INVH, LANDING},
                {"market://details?id=com.shop", INTER_INVH, "market://details?id=com.shop"},
                {"tel://5551234", INTER_INVH, "tel://5551234"},
                {"https://play.google.com/store/apps/details?id=com.shop", INTER_INVH, "market://details?id=com.shop"}};
        for (String[] c : cases) {
            InAppBrowser.OpenBrowserWithURL(app, c[0], c[1]);
            shadowOf(Looper.getMainLooper()).idle();
            assertView(shadowOf(app).getNextStartedActivity(), c[2]);
            // Each open starts exactly one activity, so no browser is started next to the view
            // intent.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // The same https URL for a publication without the flag opens the in-app browser.
        InAppBrowser.OpenBrowserWithURL(app, LANDING, INTER_INVH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InAppBrowser.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cachedVideoStreamsThroughTheLocalProxyThenComesFromItsCopy() throws Exception {
        // 300 KiB of bytes from a fixed seed, compared whole at each step.
        byte[] video = new byte[300 * 1024];
        new Random(7).nextBytes(video);
        // Port 0 takes a free port, which is read back to build the base URL.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/video.mp4", ex -> {
            ex.getResponseHeaders().add("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, video.length);
            ex.getResponseBody().write(video);
            ex.close();
        });
        origin.start();
        String base = "http://127.0.0.1:" + origin.getAddress().getPort();
        try {
            startReady();
            String remote = base + "/video.mp4?v=1&w=2";
            String local = ControllerEngine.getInstance().cacheVideoURL(remote);
            assertTrue(local, local.startsWith("http://127.0.0.1:"));
            ProxyFactory proxy = ProxyFactory.getOurProxy(app);
            // Both ways of asking give the same local URL for one remote URL, query string
            // included.
            assertEquals(local, proxy.getOurProxyUrl(remote, true));

            assertArrayEquals(video, get(local));
            // After the first full read the copy is written in the background; once it is done the
            // proxy hands out a file: URL whose bytes equal the origin's.
            assertTrue(ScriptPlayer.idleUntil(() -> proxy.getOurProxyUrl(remote, true).startsWith("file:"), 10000));
            assertArrayEquals(video, Files.readAllBytes(new File(Uri.parse(proxy.getOurProxyUrl(remote, true)).getPath()).toPath()));

            // An origin error reaches the player and leaves no copy.
            String missing = proxy.getOurProxyUrl(base + "/missing.mp4", true);
            // The origin's 404 reaches the player through the proxy, and the URL stays a proxy URL
            // because no copy was kept.
            assertEquals(404, ((HttpURLConnection) new URL(missing).openConnection()).getResponseCode());
            assertEquals(missing, proxy.getOurProxyUrl(base + "/missing.mp4", true));
        } finally {
            origin.stop(0);
        }
        // The origin is stopped by now, so the full video can only come from the stored copy.
        assertArrayEquals(video, get(ControllerEngine.getInstance().cacheVideoURL(base + "/video.mp4?v=1&w=2")));
    }

    /**
     * Fails unless the status is 200, then returns the whole body.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        return c.getInputStream().readAllBytes();
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Depth-first in child order, so the first match is the first in tree order; returns null when
     * nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
