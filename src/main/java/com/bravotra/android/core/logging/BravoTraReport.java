/*
 * Caches the WebView default user agent in a static field; getUserAgent calls register first, so
 * the value is read lazily on first use.
 */
package com.bravotra.android.core.logging;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * What the SDK's reports and requests say of the device.
 */
public class BravoTraReport {

    private static String sUserAgent = null;

    /**
     * Reads the WebView user agent once; callers are on the main thread.
     */
    public static synchronized void register(Context ctx) {
        if (sUserAgent == null) {
            try {
                // If WebView cannot be loaded, the JVM http.agent property is used; if that is
                // null too, the next call tries again.
                sUserAgent = WebSettings.getDefaultUserAgent(ctx);
            } catch (Throwable t) {
                sUserAgent = System.getProperty("http.agent");
            }
        }
    }

    public static String getUserAgent(Context ctx) {
        register(ctx);
        return sUserAgent;
    }
}
