/*
 * Wraps a WebView as a script runner. The constructor builds it with JavaScript on and posts the
 * page load to the main thread; onPageFinished sets the ready flag and calls the optional
 * callback; evaluate then runs script strings on the main thread. Interfaces take effect only for
 * pages loaded after they are added, so they must be in place before the posted load runs.
 * callCallbackWithTwoStrings lets Java answer a script's asynchronous call by invoking a named
 * function.
 */
package com.bravotra.android.core.javascriptengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Runs a script page in a hidden WebView with JavaScript on. The page is loaded after the
 * subclass constructor has added its interfaces, and the engine is ready once it has finished.
 */
public class JavascriptEngine {

    public interface OnReadyCallback {
        void onReady(JavascriptEngine engine);
    }

    public static class JavascriptEngineInitException extends Exception {
        public JavascriptEngineInitException(Throwable cause) {
            super(cause);
        }
    }

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebView mWebView;
    /**
     * volatile because onPageFinished sets it on the main thread, while isEngineReady may read it
     * from any thread.
     */
    private volatile boolean mReady = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public JavascriptEngine(Context ctx, final String html, final OnReadyCallback cb) throws JavascriptEngineInitException {
        // Any failure creating or setting up the WebView, an Error included, is wrapped in one
        // checked exception type for callers.
        try {
            mWebView = new WebView(ctx);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The callback receives the engine itself, so a caller can start evaluating
                    // from inside onReady.
                    mReady = true;
                    if (cb != null) {
                        cb.onReady(JavascriptEngine.this);
                    }
                }
            });
        } catch (Throwable t) {
            throw new JavascriptEngineInitException(t);
        }

        // posted, so the subclass constructor adds its interfaces before the page runs
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The base URL gives the page a fixed https origin instead of an opaque one; the
                // html itself comes from the string, not from the network.
                mWebView.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
            }
        });
    }

    public boolean isEngineReady() {
        return mReady;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJSInterface(Object obj, String name) {
        // The object is seen only by pages loaded afterwards, so adding one after the engine is
        // ready needs a reload before the script can use it.
        mWebView.addJavascriptInterface(obj, name);
    }

    public void evaluate(String js) {
        evaluate(js, null);
    }

    /**
     * Runs on the main thread: directly when called there, posted otherwise.
     */
    public void evaluate(final String js, final ValueCallback<String> cb) {
        // A main-thread caller runs the script at once instead of queueing it behind other posted
        // work; any other thread posts it, since WebView calls belong on the main thread.
        if (Looper.myLooper() == mainHandler.getLooper()) {
            mWebView.evaluateJavascript(js, cb);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // cb, when given, is called on the main thread with the result encoded as
                    // JSON.
                    mWebView.evaluateJavascript(js, cb);
                }
            });
        }
    }

    /**
     * Answers a script callback: the script names its callback function by cb_id, and it gets
     * the error and the result as strings, or null.
     */
    public void callCallbackWithTwoStrings(String cb_id, String error, String result) {
        if (cb_id == null || cb_id.isEmpty()) {
            return;
        }
        // For example, cb_id "cb7", error null and result "ok" give cb7(null,"ok"); the id goes in
        // unquoted, so it must be a callable name supplied by the script.
        evaluate(String.format("%s(%s,%s);", cb_id, quote(error), quote(result)));
    }

    private static String quote(String s) {
        // JSONObject.quote escapes quotes, backslashes and control characters, producing a valid
        // JS string literal; null becomes the JS null, not the text "null".
        return s == null ? "null" : JSONObject.quote(s);
    }
}
