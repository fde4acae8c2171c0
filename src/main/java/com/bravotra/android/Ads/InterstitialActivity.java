/*
 * Shows one loaded interstitial full screen. The intent carries the guid, the invh, a controller
 * callback id and the orientation. onCreate takes the one-shot HTML from the InterstitialInner
 * found by guid, loads it into a WebView, registers the activity in the controller map and answers
 * the callback. On any failure it reports to MFXUtils, the internal listener and the controller,
 * then finishes. The controller later calls callTagFunc and closeTagAd from its bridge thread, and
 * both post to the main thread. Shown, clicked, closed and finished go to whatever listener
 * InterstitialCommunication holds at that moment.
 */
package com.bravotra.android.Ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.BravoTraRunnable;

/**
 * Shows the HTML of a loaded interstitial full screen, and reports back through
 * InterstitialCommunication to the InterstitialInner that loaded it.
 */
public class InterstitialActivity extends Activity {

    /**
     * Stays null if onCreate fails before building it, and is set back to null in onDestroy.
     */
    private WebView mWebView;
    private String mGuid;
    private String mInvh;
    /**
     * onResume runs every time the activity comes to the front, so this flag limits the report to
     * one.
     */
    private boolean mShownReported = false;

    // The controller calls in from the WebView's bridge thread, so its work is posted here.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        mGuid = intent.getStringExtra(InterstitialInner.AD_GUID);
        mInvh = intent.getStringExtra(InterstitialInner.AD_INVH);
        // cb_id is answered exactly once, on either the success path or the failure path.
        String cb_id = intent.getStringExtra(InterstitialInner.AD_CB_ID);

        try {
            // Kept in the app's orientation: a recreated activity would find the one-shot HTML
            // already taken.
            if (intent.getIntExtra(InterstitialInner.ORIENTATION, Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // getHtml is one-shot, so a second activity for the same ad gets null: nothing to show.
            String html = ControllerEngine.getInterstitialByGUID(mGuid).getHtml();
            // A missing interstitial for the guid fails on the line above with a
            // NullPointerException, which the same catch handles.
            if (html == null) {
                throw new IllegalStateException("no interstitial html for " + mGuid);
            }

            mWebView = new WebView(this);
            mWebView.setBackgroundColor(Color.BLACK);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new AdWebViewClient());
            setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The base URL gives the data page an origin that relative URLs resolve against.
            mWebView.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);

            // The activity is registered only once its content is loading, so the controller can
            // then reach it by guid.
            ControllerEngine.addInterstitialActivityToMap(this);
            ControllerEngine.getInstance().callControllerCallback(cb_id, null, null);
        } catch (Exception e) {
            String error = "Unknown Error";
            // For example, a NullPointerException with no message is reported as "Unknown Error".
            if (e.getLocalizedMessage() != null)
                error = e.getLocalizedMessage();

            Log.e("BravotraSDK", "Interstitial failed to show: " + error);
            MFXUtils.call_onInterstitialFailed(this, error);
            InterstitialCommunication.getInstance().getInternalListener().onError(error);
            ControllerEngine.getInstance().callControllerCallback(cb_id, error, null);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown only the first time the ad comes to the front.
        if (!mShownReported) {
            // The flag is set before the call, so a re-entrant onResume cannot report a second
            // time.
            mShownReported = true;
            InterstitialCommunication.getInstance().getInternalListener().onShown();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not use the default behavior; it goes through closeAd, so closed and finished
        // are reported first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeAd();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The activity leaves the map before its WebView is destroyed, so the controller can no
        // longer address it.
        ControllerEngine.removeInterstitialActivityFromMap(this);
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        // The HTML was taken, so this interstitial can't be shown again: let it go.
        InterstitialInner interstitial = ControllerEngine.getInterstitialByGUID(mGuid);
        // This is null when the guid was unknown or the interstitial has already been released.
        if (interstitial != null) {
            interstitial.onDestroy();
        }
        super.onDestroy();
    }

    public String getGuid() {
        return mGuid;
    }

    /**
     * Runs name(params) in the ad's page and answers cb_id with what it returns.
     */
    public void callTagFunc(final String name, final String params, final String cb_id) {
        mainHandler.post(new BravoTraRunnable(this) {
            @Override
            public void bravoTraRun() {
                // For example, name "f" with params "1" runs f(1); the result comes back as JSON
                // text.
                mWebView.evaluateJavascript(String.format("%s(%s)", name, params), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, value);
                    }
                });
            }
        });
    }

    public void closeTagAd() {
        mainHandler.post(new BravoTraRunnable(this) {
            @Override
            public void bravoTraRun() {
                closeAd();
            }
        });
    }

    /**
     * The listener reports closed, then finished, and then the activity finishes; onDestroy
     * releases the interstitial afterwards.
     */
    private void closeAd() {
        InterstitialInner.InternalListener listener = InterstitialCommunication.getInstance().getInternalListener();
        listener.onClosed();
        listener.onFinished();
        finish();
    }

    private class AdWebViewClient extends WebViewClient {
        // The page itself is loaded as data, so any navigation after it is the ad opening a link.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The click is reported before the browser opens, and returning true keeps the WebView
            // on the ad.
            InterstitialCommunication.getInstance().getInternalListener().onClicked(url);
            InAppBrowser.OpenBrowserWithURL(InterstitialActivity.this, url, mInvh);
            return true;
        }
    }
}
