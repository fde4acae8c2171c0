package com.bravotra.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.javascriptengine.JavascriptEngine;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the controller script, which Robolectric's WebView does not run: it finishes the
 * controller page's load, answers the engine's evaluate callbacks and hands out the bridge
 * objects the script calls.
 */
public class ScriptPlayer {

    public static WebView webView() {
        try {
            Field f = JavascriptEngine.class.getDeclaredField("mWebView");
            f.setAccessible(true);
            return (WebView) f.get(ControllerEngine.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller page has loaded, as the WebView would tell once the script has run. */
    public static void finishPageLoad() {
        WebView wv = webView();
        shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
    }

    /** The last script the engine evaluated. */
    public static String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** The guid in the last script, such as BannerLoad({"guid":...}). */
    public static String lastGuid() {
        return lastScript().replaceAll(".*\"guid\":\"([^\"]+)\".*", "$1");
    }

    /** Answers the last evaluate call, as the script's return value. */
    public static void answer(String value) {
        // Only the last evaluate call's callback is answered, and only when a test calls this; a
        // real WebView invokes each evaluateJavascript callback itself once its script has run.
        ValueCallback<String> cb = shadowOf(webView()).getLastEvaluatedJavascriptCallback();
        if (cb != null) {
            cb.onReceiveValue(value);
        }
    }

    /** The Java object the script reaches under this name (MFXController, MFXListener, ...). */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(String name) {
        return (T) shadowOf(webView()).getJavascriptInterface(name);
    }

    /** Runs the main looper until the condition holds; false if it did not within the time. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
