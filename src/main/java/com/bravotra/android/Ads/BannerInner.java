/*
 * Loads one banner through the shared controller engine and shows the returned HTML in its own
 * WebView. The constructor gives the banner a random guid and registers it in the controller map.
 * load checks connectivity and SDK init, then polls until the controller is ready, writes the
 * request parameters to MFXStorage and asks the controller to load. The controller then calls
 * setTagHTML, callTagFunc, closeTagAd and triggerRefreshIn from other threads. Each of these posts
 * its work to mainHandler, so the WebView and the refresh fields are only touched on the main
 * thread.
 */
package com.bravotra.android.Ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real banner - worker class.
 * loads the ad through the SDK controller and shows it in its own WebView.
 */

public class BannerInner {
    /************************************ PUBLIC INTERFACES ***************************************/
    public interface BannerInnerListener {
        /**
         * load passes null as the banner for its early failures; reportError passes the banner
         * itself.
         */
        void onBannerLoadFailed(BannerInner banner, String code);
        void onBannerLoaded(BannerInner banner);
        void onBannerShown(BannerInner banner);
        void onBannerClosed(BannerInner banner);
        void onBannerFinished(BannerInner banner);
        void onBannerClicked(BannerInner banner, String url);
    }
    /************************************ PUBLIC INTERFACES ***************************************/

    private Context mContext;
    /**
     * The key under which ControllerEngine finds this banner, and the id the controller uses to
     * address it.
     */
    private String mGuid;
    /**
     * Checked for null or empty only in ReallyLoad, not at construction; it is also passed to
     * InAppBrowser for link clicks.
     */
    private String mInvh;
    /**
     * Width and height are in dp; addBannerViewTo scales them by the screen density.
     */
    private int mWidth;
    private int mHeight;

    // May stay null: MFXBanner passes null when the app gives no listener, and every caller
    // checks for it.
    private BannerInnerListener mBannerListener;

    /**
     * Bound to the looper of the context's main thread; every posted BannerRunnable runs there.
     */
    private Handler mainHandler;
    private WebView mWebView;

    private int mAppRefreshRate = -1;  // -1: the app set none, SetRefreshTimeout falls back
    private float mFloorPrice = -1.0f;
    /**
     * Passed to setBasicParams on each load.
     */
    private String mAdapterName = "core";

    // The pending refresh and its due time (uptime), kept so a pause can hold it and a resume
    // can post it again. Touched on the main thread only.
    private BannerRunnable mRefreshTask;
    /**
     * This is an uptime timestamp, because Handler.postAtTime measures against
     * SystemClock.uptimeMillis.
     */
    private long mRefreshAt;
    /**
     * Set by onPause and cleared by onResume; triggerRefreshIn reads it so that no refresh is
     * posted while paused.
     */
    private boolean mPaused = false;

    public BannerInner(Context context, int width, int height, String invh, BannerInnerListener listener) {
        super();

        mContext = context;

        // The analytics session is opened before the first event log, which belongs to it.
        ReportsQueueManager.getInstance().initAnalyticsSession(context, invh, "banner");
        BravoTraReport.register(context);

        ReportsQueueManager.getInstance().addEventLog("Banner constructor", "banner", ReportsQueueManager.getLineNumber());

        mInvh = invh;
        mWidth = width;
        mHeight = height;
        // Set before the banner goes into the controller map, which is keyed by it.
        mGuid = UUID.randomUUID().toString();
        ControllerEngine.addBannerToMap(this);

        mainHandler = new Handler(context.getMainLooper());
        mBannerListener = listener;

        BravotraSettings.getInstance(context);
    }

    /**
     * Each failed check reports once and returns without retrying; only loadWhenReady keeps
     * trying.
     */
    public void load() {
        if (!MFXUtils.isConnected(mContext)) {
            if (mBannerListener != null) {
                mBannerListener.onBannerLoadFailed(null, "No internet connection");
            }
            return;
        }

        if (!BravotraSDK.isInitialized()) {
            if (mBannerListener != null)
                mBannerListener.onBannerLoadFailed(null, "Bravotra SDK not initialized");
            return;
        }

        loadWhenReady();
    }

    // polls every second until the controller is ready, then loads
    private void loadWhenReady() {
        // The first check runs on the caller's thread, and every retry runs on the main thread;
        // there is no limit on the number of retries.
        if (ControllerEngine.controllerReady())
            ReallyLoad();
        else {
            mainHandler.postDelayed(new BannerRunnable() {
                @Override
                void bannerRun() {
                    loadWhenReady();
                }
            }, 1000);
        }
    }

    private void ReallyLoad() {
        // A missing invh is found only here, after the controller became ready, and it is reported
        // with this banner rather than null.
        if (mInvh == null || mInvh.isEmpty()) {
            reportError("No inventory hash set");
            return;
        }

        // The parameters are written to the shared storage immediately before callBannerLoad, so
        // the controller call that follows sees this banner's values.
        MFXStorage.sharedInstance(mContext).setBasicParams(mContext, mAdapterName);
        MFXStorage.sharedInstance(mContext).setBannerParams(mWidth, mHeight, mInvh);

        /**
         * location and GDPR
         */
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        MFXStorage.sharedInstance(mContext).setGDPRParams(mContext);

        // The listener is handed over as well, so the controller can report results without going
        // through this class.
        ControllerEngine.getInstance().callBannerLoad(mContext, this, mBannerListener);
    }

    /**
     * Puts the banner's view into target, sized to the ad in dp.
     */
    public void addBannerViewTo(ViewGroup target) {
        WebView webView = getWebView();
        // a view can have one parent only, so a banner moved to another container leaves the old one
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // For example, 320x50 dp at density 2.0 gives 640x100 px; the cast drops any fraction.
        float density = mContext.getResources().getDisplayMetrics().density;
        target.addView(webView, new ViewGroup.LayoutParams((int) (mWidth * density), (int) (mHeight * density)));
    }

    /**
     * The ad WebView, made on first use. Main thread only, as every WebView call.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView getWebView() {
        if (mWebView == null) {
            mWebView = new WebView(mContext);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // The HTML passed to loadDataWithBaseURL is not a navigation, so only later page
            // navigations reach this client.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // the ad stays in place; its links open in the browser
                    InAppBrowser.OpenBrowserWithURL(mContext, url, mInvh);
                    // Returning true tells the WebView not to load the URL itself.
                    return true;
                }
            });
        }
        return mWebView;
    }

    /**
     * The controller hands over the ad: the html is shown in the banner's WebView and cb_id is
     * answered once it is loading. An unreadable response is answered with the error instead.
     */
    public void setTagHTML(String guid, final String html, String adResponse, final String cb_id) {
        // Flags are updated before the response is checked, so an unreadable response still
        // reaches updateFlags.
        ReportsQueueManager.getInstance().updateFlags(adResponse);

        try {
            // The response is parsed only to check that it is valid JSON; the html argument is
            // what gets shown.
            new JSONObject(adResponse);
        } catch (JSONException e) {
            String error = "Unknown Error";
            if (e.getLocalizedMessage() != null)
                error = e.getLocalizedMessage();

            // The error answer is sent on the calling thread right away; only the success path is
            // posted.
            ControllerEngine.getInstance().callControllerCallback(cb_id, error, null);
            return;
        }

        // bridge calls come on a WebView thread; the WebView is used on the main thread only
        mainHandler.post(new BannerRunnable() {
            @Override
            void bannerRun() {
                getWebView().loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                ReportsQueueManager.getInstance().addEventLog("onBravoTraAdLoaded", "banner", ReportsQueueManager.getLineNumber());
                // The callback is answered as soon as the load starts, not when the page has
                // finished.
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, null);
            }
        });
    }

    /**
     * Runs name(params) in the ad and answers cb_id with its result.
     */
    public void callTagFunc(String name, String params, final String cb_id) {
        // The name and params are joined as they are, so params must already be JavaScript
        // argument text; for example, "resize" and "320,50" become resize(320,50).
        final String function = String.format("%s(%s)", name, params);
        mainHandler.post(new BannerRunnable() {
            @Override
            void bannerRun() {
                getWebView().evaluateJavascript(function, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript returns the result as JSON text, and "null" when
                        // there is no value.
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, value);
                    }
                });
            }
        });
    }

    /**
     * The WebView is only detached and stays in mWebView, so a later addBannerViewTo can attach it
     * again.
     */
    public void closeTagAd() {
        mainHandler.post(new BannerRunnable() {
            @Override
            void bannerRun() {
                // a closed ad is out of the controller map, so it is not refreshed either
                cancelRefresh();
                if (mWebView != null && mWebView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                }
            }
        });
    }

    /**
     * This replaces any pending refresh. For example, with seconds = 30 at uptime 1000 the refresh
     * is due at 31000. A value of zero or less is due at once.
     */
    public void triggerRefreshIn(final int seconds) {
        mainHandler.post(new BannerRunnable() {
            @Override
            void bannerRun() {
                cancelRefresh();
                mRefreshTask = new BannerRunnable() {
                    @Override
                    void bannerRun() {
                        // Cleared before load, so a triggerRefreshIn made during that load creates
                        // a new task instead of cancelling a finished one.
                        mRefreshTask = null;
                        // load checks connectivity and init again, so a refresh can still fail
                        // through the listener.
                        load();
                    }
                };
                // Multiplying by 1000L keeps the product in long arithmetic.
                mRefreshAt = SystemClock.uptimeMillis() + seconds * 1000L;
                // while paused the refresh waits for onResume
                if (!mPaused) {
                    mainHandler.postAtTime(mRefreshTask, mRefreshAt);
                }
            }
        });
    }

    private void cancelRefresh() {
        if (mRefreshTask != null) {
            mainHandler.removeCallbacks(mRefreshTask);
            mRefreshTask = null;
        }
    }

    /**
     * The task and its due time are kept, so onResume can post the same refresh again.
     */
    public void onPause(Context context) {
        mPaused = true;
        if (mRefreshTask != null) {
            mainHandler.removeCallbacks(mRefreshTask);
        }
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume(Context context) {
        mPaused = false;
        // keeps the original due time: a refresh that fell due while paused runs now
        if (mRefreshTask != null) {
            // Removing the task first keeps it from being queued twice when resume runs without a
            // pause before it.
            mainHandler.removeCallbacks(mRefreshTask);
            mainHandler.postAtTime(mRefreshTask, mRefreshAt);
        }
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    public void setBannerFloorPrice(float floorPrice) {
        this.mFloorPrice = floorPrice;
    }

    public float getBannerFloorPrice() {
        return this.mFloorPrice;
    }

    public void setBannerAdapterName(String adapterName) {
        this.mAdapterName = adapterName;
    }

    public void setAppRefreshRate(int refreshRate) {
        this.mAppRefreshRate = refreshRate;
    }

    public int getAppRefreshRate() {
        return this.mAppRefreshRate;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    public int getAdWidth() {
        return mWidth;
    }

    public int getAdHeight() {
        return mHeight;
    }

    public BannerInnerListener getListener() {
        return mBannerListener;
    }

    public void setListener(BannerInnerListener bannerListener) {
        mBannerListener = bannerListener;
    }

    /**
     * Calls the listener, when one is set, with this banner, and always logs.
     */
    private void reportError(String err) {
        if (mBannerListener != null) {
            mBannerListener.onBannerLoadFailed(this, err);
        }
        Log.e("BravotraSDK", "Error getting banner: " + err); // debug info
    }

    /**
     * Work the banner posts: a crash in it is reported as a banner crash.
     */
    private abstract class BannerRunnable extends BravoTraRunnable {
        BannerRunnable() {
            super(BannerInner.this.mContext);
        }

        abstract void bannerRun();

        @Override
        public void bravoTraRun() {
            // Only Exception is caught; an Error still propagates out of the runnable.
            try {
                bannerRun();
            } catch (Exception e) {
                Log.e("BravotraSDK", "### banner task crashed: " + e);
                // A crash goes to MFXUtils as a banner failure, not to mBannerListener.
                MFXUtils.call_onBannerFailed(mContext, "" + e);
            }
        }
    }
}
