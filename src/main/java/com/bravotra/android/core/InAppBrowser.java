/*
 * Hosts a full-screen in-app web browser with a top bar (close, page title, refresh) and a bottom
 * bar (back, forward, progress spinner, open-externally), all built in code with no layout
 * resources. Callers enter through the static OpenBrowserWithURL, which decides on the main thread
 * whether a link goes to a system app, to an external browser, or into this activity. Once the
 * activity starts, the URL from its intent becomes both the home and the current URL, and a short
 * delayed task loads it. The WebView client keeps navigation inside the WebView and hands non-web
 * links to the system. The toolbar buttons draw their icons by hand, sized from static dimensions
 * that onCreate computes before any view exists.
 */
package com.bravotra.android.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravotra.android.core.logging.BravoTraReport;

public class InAppBrowser extends Activity {

    /**
     * Shared by the WebView client callbacks to tell a redirect from a finished page:
     * loadingFinished is cleared when any load begins, and redirect is set when a new URL is
     * requested before the previous load has finished.
     */
    boolean loadingFinished = true;
    boolean redirect = false;

    protected static final String FIELD_NAME_URL = "url";

    private WebView mWebView;
    private TextView mTitle;
    private ProgressBar actInd;
    private Button mBtnNext;
    private Button mBtnRefresh;
    private Button mBtnClose;
    private Button mBtnOpenExternal;
    private LeftArrowButton mBtnPrev;

    private ScrollView mScrollView;
    private LinearLayout mLinearLayout;

    /**
     * mHomeURL is the URL passed in the intent and is fixed for the activity's life; mCurrURL is
     * what the delayed load task and the refresh button load, and it follows navigation.
     */
    private String mHomeURL;
    private String mCurrURL;

    /**
     * Static so the nested static button classes can read them in onDraw; onCreate must set them
     * before SetupViews builds the buttons, or icons would be drawn at size zero.
     */
    private static int mButtonHeight;
    private static int mButtonStroke;
    private static Intent mBrowserIntent = null;

    private static final int DARK_COLOR = 0xFF7f7f7f;
    private static final int LITE_COLOR = 0xFFc0c0c0;
    private static final int BAR_COLOR = 0xFFf0f0f0;

    private static boolean NeedsSystemToOpenUrl(String url) {
        if (url.startsWith("market://") ||
                url.startsWith("intent://") ||
                url.startsWith("deeplink://") ||
                url.startsWith("tel://") ||
                url.startsWith("sms://") ||
                url.startsWith("mailto://")) {
            // custom link, should open with system browser
            return true;
        }
        if (!url.startsWith("www") && !url.startsWith("http://") && !url.startsWith("https://")) {
            // not standard link, should open with system browser
            return true;
        }
        if (url.startsWith("https://play.google.com/store/apps/details")) {
            // should start Google Play app
            return true;
        }
        return false;
    }

    /**
     * Set in onCreate; shouldOverrideUrlLoading checks it for null before using it to launch
     * system apps.
     */
    private Context mCtx = null;

    /**
     * A null url returns at once. Every other url is routed from a Runnable posted to the
     * context's main looper, so this method can be called from any thread and returns before
     * routing happens.
     */
    public static void OpenBrowserWithURL(Context ctx, String url, String invh) {
        if (url == null) return;

        Log.i("BravotraSDK", "dbg: ### Open url: " + url);

        new Handler(ctx.getMainLooper()).post(new Runnable() {
            public void run() {
                if (NeedsSystemToOpenUrl(url)) {
                    OpenURL(ctx, url);
                    return;
                }
                // When the configuration says this invh should not open externally, the URL is
                // shown in this activity. If startActivity throws, the catch falls through to
                // OpenURL, so the link still opens outside the app.
                if (!MFXConfiguration.sharedInstance(ctx).openInExternal(invh)) {
                    try {
                        mBrowserIntent = new Intent(ctx, InAppBrowser.class);
                        // NEW_TASK is required because ctx can be any Context, not only an
                        // Activity.
                        mBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mBrowserIntent.putExtra(FIELD_NAME_URL, url);
                        ctx.startActivity(mBrowserIntent);
                        return;
                    } catch (Exception e) {
                    }
                }
                OpenURL(ctx, url);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCtx = this;
        BravoTraReport.register(this);

        // Sizes are computed before SetupViews because it, and every button's onDraw, reads
        // mButtonHeight and mButtonStroke.
        CalcScreenRatio(this);
        mButtonHeight = CalcDPIToReal(this, 50);
        mButtonStroke = CalcDPIToReal(this, 3);

        try {
            Intent intent = getIntent();
            mHomeURL = intent.getStringExtra(FIELD_NAME_URL);

            int currentOrientation = getResources().getConfiguration().orientation;
        }
        catch (Exception e) {
            mWebView.destroy();
            mWebView = null;
            finish();
            return;
        }

        // Creates mWebView, so all the WebView configuration below has to come after this call.
        SetupViews();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new BrowserWebViewClient());
        mWebView.setInitialScale(100);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mScrollView.setVerticalScrollBarEnabled(false);
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Returns false so the WebView still handles every touch itself. Requesting focus on down
        // and up keeps focus in the WebView, so page inputs can receive keyboard input.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
      // Replaces the page's JavaScript alert with a native dialog. Returning true tells the
      // WebView that the app handles the alert. The dialog cannot be cancelled, so the script
      // waiting on the JsResult resumes only when OK calls confirm.
      mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean  onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(InAppBrowser.this)
                        .setTitle("javaScript dialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            };
        });

        // The current URL starts at home. The timer loads it about 200 ms later rather than during
        // onCreate.
        mCurrURL = mHomeURL;
        StartOpenWebTimer();

        // History is still empty here, so both arrows start disabled.
        UpdateButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the 100 percent initial scale each time the activity returns to the
        // foreground.
        mWebView.setInitialScale(100);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private class BrowserWebViewClient extends WebViewClient {

        /**
         * Every in-page navigation is handled here and true is returned, so the WebView never
         * loads a URL by itself. Links that need the system are passed to OpenURL; if mCtx is
         * null, that branch is skipped and the link loads in the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Example: page A is still loading when it sends the WebView to B. loadingFinished is
            // false, so redirect becomes true. A's onPageFinished then only clears redirect, and
            // B's onPageFinished finishes the page.
            if (!loadingFinished) {
                redirect = true;
            }

            loadingFinished = false;

            Log.i("BravotraSDK", "dbg: ### Check redirect: " + url);

            if (NeedsSystemToOpenUrl(url)) {
                if (mCtx != null) {
                    OpenURL(mCtx, url);
                    return true;
                }
            }

            mCurrURL = url;
            view.loadUrl(url);
            UpdateButtons();
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the spinner and refreshes the arrows at the start of every page load,
            // including loads started by back and forward.
            loadingFinished = false;
            TurnRotatingIndicatorOnOff(true);
            UpdateButtons();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!redirect) {
                loadingFinished = true;
            }

            // Title, focus and spinner are updated only when a load completes with no redirect
            // pending. Otherwise this callback just clears the redirect flag, so the next finished
            // page is treated as final.
            if (loadingFinished && !redirect) {
                mCurrURL = url;
                mTitle.setText(view.getTitle());
                mWebView.requestFocusFromTouch();
                TurnRotatingIndicatorOnOff(false);
                UpdateButtons();
            } else {
                redirect = false;
            }
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the spinner's slot in the bottom bar, so the other buttons
     * do not shift.
     */
    private void TurnRotatingIndicatorOnOff(boolean bOn) {
        actInd.setVisibility(bOn ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Both fields are created with the activity. The Handler is bound to the main looper, because
     * the activity is constructed on the main thread.
     */
    private Handler mOpenWebTimerHandler = new Handler();
    private long mOpenWebTimerStartTime = 0;
    /**
     * A start time of zero means no load is pending. While one is pending, extra calls are
     * ignored, so repeated refresh or home presses within 200 ms lead to one load.
     */
    private void StartOpenWebTimer() {
        if (mOpenWebTimerStartTime == 0) {
            mOpenWebTimerStartTime = System.currentTimeMillis();
            mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
            mOpenWebTimerHandler.postDelayed(mOpenWebTimerTask, 200); // 200 ms delay

            TurnRotatingIndicatorOnOff(true);
        }
    }

    private Runnable mOpenWebTimerTask = new Runnable() {
        public void run() {
            // Resets the start time to zero before loading, so a later StartOpenWebTimer call can
            // schedule a new load.
            if (mOpenWebTimerStartTime != 0) {
                mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
                mOpenWebTimerStartTime = 0;

                // Loads whatever mCurrURL holds when the task runs, not when it was scheduled.
                mWebView.loadUrl(mCurrURL);
                UpdateButtons();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history. With no history left, it cancels any pending
        // timed load before destroying the WebView, so the task never runs against a null
        // mWebView.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
                mWebView.destroy();
                mWebView = null;
                finish();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu is consumed so the key has no effect in this activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Changing the enabled state also changes the arrow colours, because each button's onDraw
     * picks DARK_COLOR or LITE_COLOR from isEnabled.
     */
    private void UpdateButtons() {
        mBtnPrev.setEnabled(mWebView.canGoBack());
        mBtnNext.setEnabled(mWebView.canGoForward());
    }

    /**
     * The close icon. With mButtonHeight at 100 px it draws lines from (30,30) to (70,70) and from
     * (30,70) to (70,30), an X centred in the square button.
     */
    @SuppressLint("AppCompatCustomView")
    private static class XButton extends Button {
        public XButton(Context context) {
            super(context);
            setFocusable(true);
        }

        protected void onDraw(Canvas canvas) {
            float x3 = 0.3f * mButtonHeight;
            float x7 = 0.7f * mButtonHeight;

            canvas.drawColor(Color.TRANSPARENT);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(this.isEnabled() ? DARK_COLOR : LITE_COLOR);
            p.setStrokeWidth(mButtonStroke);
            p.setAlpha(255);

            canvas.drawLine(x3, x3, x7, x7, p); // slash
            canvas.drawLine(x3, x7, x7, x3, p); // backslash
        }
    }

    @SuppressLint("AppCompatCustomView")
    private static class LeftArrowButton extends Button {
        public LeftArrowButton(Context context) {
            super(context);
            setFocusable(true);
        }

        /**
         * With mButtonHeight at 100 px, the two strokes run from (60,20) to (40,50) to (60,80), a
         * chevron pointing left.
         */
        protected void onDraw(Canvas canvas) {
            float x2 = 0.2f * mButtonHeight;
            float x4 = 0.4f * mButtonHeight;
            float x5 = 0.5f * mButtonHeight;
            float x6 = 0.6f * mButtonHeight;
            float x8 = 0.8f * mButtonHeight;

            canvas.drawColor(Color.TRANSPARENT);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(this.isEnabled() ? DARK_COLOR : LITE_COLOR);
            p.setStrokeWidth(mButtonStroke);
            p.setAlpha(255);

            canvas.drawLine(x6, x2, x4, x5, p);
            canvas.drawLine(x4, x5, x6, x8, p);
        }
    }

    @SuppressLint("AppCompatCustomView")
    private static class RightArrowButton extends Button {
        public RightArrowButton(Context context) {
            super(context);
            setFocusable(true);
        }

        /**
         * Mirror of LeftArrowButton: at 100 px the strokes run from (40,20) to (60,50) to (40,80).
         */
        protected void onDraw(Canvas canvas) {
            float x2 = 0.2f * mButtonHeight;
            float x4 = 0.4f * mButtonHeight;
            float x5 = 0.5f * mButtonHeight;
            float x6 = 0.6f * mButtonHeight;
            float x8 = 0.8f * mButtonHeight;

            canvas.drawColor(Color.TRANSPARENT);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(this.isEnabled() ? DARK_COLOR : LITE_COLOR);
            p.setStrokeWidth(mButtonStroke);
            p.setAlpha(255);

            canvas.drawLine(x4, x2, x6, x5, p);
            canvas.drawLine(x6, x5, x4, x8, p);
        }
    }

    @SuppressLint("AppCompatCustomView")
    private static class RefreshButton extends Button {
        public RefreshButton(Context context) {
            super(context);
            setFocusable(true);
        }

        /**
         * Layered drawing. A filled pie wedge is painted in the icon colour, a bar-coloured circle
         * inset by one stroke is painted over it, and what remains is a ring of stroke width with
         * a gap. A triangular head is then added near the top.
         */
        protected void onDraw(Canvas canvas) {
            float x25 = 0.25f * mButtonHeight;
            float x5 = 0.5f * mButtonHeight;
            float x6 = 0.6f * mButtonHeight;
            float x75 = 0.75f * mButtonHeight;

            canvas.drawColor(Color.TRANSPARENT);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(this.isEnabled() ? DARK_COLOR : LITE_COLOR);
            p.setStrokeWidth(mButtonStroke);
            p.setAlpha(255);

            Paint p2 = new Paint();
            p2.setAntiAlias(true);
            p2.setColor(BAR_COLOR);
            p2.setStrokeWidth(mButtonStroke);
            p2.setAlpha(255);

            Paint p3 = new Paint();
            p3.setAntiAlias(true);
            p3.setStyle(Paint.Style.FILL_AND_STROKE);
            p3.setColor(this.isEnabled() ? DARK_COLOR : LITE_COLOR);
            p3.setStrokeWidth(2);
            p3.setAlpha(255);

            RectF rc1 = new RectF(x25, x25, x75, x75);
            // Angles are measured clockwise from three o'clock, and the default paint style fills.
            // Starting at -100 degrees and sweeping 315 ends at 215 degrees, which leaves the
            // 45-degree gap from 215 to 260 degrees in the ring.
            canvas.drawArc(rc1, -100, 315, true, p);

            // Inset by mButtonStroke on each side so only a stroke-wide band of the wedge stays
            // visible. This circle is drawn in BAR_COLOR, which matches the top bar's background.
            RectF rc2 = new RectF(x25+mButtonStroke, x25+mButtonStroke, x75-mButtonStroke, x75-mButtonStroke);
            canvas.drawArc(rc2, 0, 360, true, p2);

            Path def_arrow = new Path();
            def_arrow.setFillType(Path.FillType.EVEN_ODD);
            // mButtonStroke/2 uses integer division: a stroke of 9 px gives an offset of 4, not
            // 4.5.
            def_arrow.moveTo(x5 - 2*mButtonStroke, x25 + mButtonStroke/2);
            def_arrow.lineTo(x5 + mButtonStroke/2, x25 - mButtonStroke);
            def_arrow.lineTo(x5 + mButtonStroke/2, x25 + 2*mButtonStroke);
            def_arrow.lineTo(x5 - 2*mButtonStroke, x25 + mButtonStroke/2);
            def_arrow.close();
            canvas.drawPath(def_arrow, p3);
        }
    }

    @SuppressLint("AppCompatCustomView")
    private static class GetOutButton extends Button {
        public GetOutButton(Context context) {
            super(context);
            setFocusable(true);
        }

        /**
         * At 100 px: an upward arrow with its tip at (50,10), head strokes ending at (35,25) and
         * (65,25), and a shaft down to (50,60). A box spans x 30 to 70 and y 40 to 80, with its
         * top edge left open between 40 and 60 where the shaft passes through.
         */
        protected void onDraw(Canvas canvas) {
            float x1 = 0.1f * mButtonHeight;
            float x2 = 0.2f * mButtonHeight;
            float x3 = 0.3f * mButtonHeight;
            float x35 = 0.35f * mButtonHeight;
            float x4 = 0.4f * mButtonHeight;
            float x5 = 0.5f * mButtonHeight;
            float x6 = 0.6f * mButtonHeight;
            float x65 = 0.65f * mButtonHeight;
            float x7 = 0.7f * mButtonHeight;
            float x8 = 0.8f * mButtonHeight;
            float x9 = 0.9f * mButtonHeight;

            canvas.drawColor(Color.TRANSPARENT);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(this.isEnabled() ? DARK_COLOR : LITE_COLOR);
            p.setStrokeWidth(mButtonStroke);
            p.setAlpha(255);

            canvas.drawLine(x35, x35-x1, x5, x1, p); // arrow line 1
            canvas.drawLine(x5, x1, x65, x35-x1, p); // arrow line 2
            canvas.drawLine(x5, x1, x5, x6, p); // arrow body
            canvas.drawLine(x3, x4, x4, x4, p); // top-left
            canvas.drawLine(x6, x4, x7, x4, p); // top-right
            canvas.drawLine(x7, x4, x7, x8, p); // right
            canvas.drawLine(x7, x8, x3, x8, p); // bottom
            canvas.drawLine(x3, x8, x3, x4, p); // left
        }
    }

    /**
     * Removes any pending timed load before destroying the WebView, the same order used by the
     * Back key and onActivityResult.
     */
    private void btnClosePressed() {
        mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
        mWebView.destroy();
        mWebView = null;
        finish();
    }

    private void btnRefreshPressed() {
        StartOpenWebTimer();
    }

    /**
     * Not wired to any button built in SetupViews; it would reload the intent's URL through the
     * same debounced timer.
     */
    private void btnHomePressed() {
        mCurrURL = mHomeURL;
        StartOpenWebTimer();
    }

    private void btnPrevPressed() {
        if (mWebView.canGoBack())
            mWebView.goBack();
    }

    private void btnNextPressed() {
        if (mWebView.canGoForward())
            mWebView.goForward();
    }

    /**
     * Opens the home URL from the intent, not the page currently shown.
     */
    private void btnOpenExternalPressed() {
        OpenURL(this, mHomeURL);
    }

    private static void OpenURL(Context ctx, String url) {
        if (url.startsWith("https://play.google.com/store/apps/details?id")) {
            String[] fullPath = url.split("=");
            if (fullPath.length > 1) {
                url = "market://details?id=" + fullPath[1];
                OpenURL(ctx, url);
                return;
            }
        }
        if (OpenURLWithBrowser(ctx, url, "com.android.chrome"))
            return;
        if (OpenURLWithBrowser(ctx, url, "com.android.browser"))
            return;
        OpenURLWithBrowser(ctx, url, null);
    }

    /**
     * Returns false when startActivity throws, for example when the named package is not installed
     * or nothing can handle the URI; OpenURL then tries its next option. A null package lets the
     * system pick the handler.
     */
    private static boolean OpenURLWithBrowser(Context ctx, String url, String browserPackage) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        if (browserPackage != null)
            i.setPackage(browserPackage);
        i.setData(Uri.parse(url));
        try {
            ctx.startActivity(i);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the browser only when the returned result code is 1, in the same
        // cancel-then-destroy order as the close button.
        if (resultCode == 1) {
            mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
            mWebView.destroy();
            mWebView = null;
            finish();
        }
    }

    @SuppressLint("ResourceType")
    private void SetupViews() {
        // Raw display pixels. Example: 1920 px high with a 150 px button height and a 72 px status
        // bar leaves 1920 - 300 - 72 = 1548 px for the page area.
        int nWidth = getResources().getDisplayMetrics().widthPixels;
        int nHeight = getResources().getDisplayMetrics().heightPixels;

        int topBar = mButtonHeight;
        int bottomBar = mButtonHeight;
        int statusBar = 0;

        // Looks up the platform's status bar height by resource name; if the lookup fails,
        // statusBar stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if ( resourceId > 0 ) {
            statusBar = getResources().getDimensionPixelSize(resourceId);
        }


        nHeight = nHeight - (topBar+bottomBar) - statusBar;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.BLACK);
        }

        // parent layout: vertical
        LinearLayout relAll = new LinearLayout(this);
        // Root column in order: top bar, then the scroll view that takes the remaining weight,
        // then the bottom bar.
        LinearLayout.LayoutParams relLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nHeight);
        relAll.setOrientation(LinearLayout.VERTICAL);
        relAll.setLayoutParams(relLP);
        relAll.setBackgroundColor(Color.BLACK);
        setContentView(relAll);

        // top bar panel: horizontal
        LinearLayout relTopBar = new LinearLayout(this);
        LinearLayout.LayoutParams relTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topBar);
        relTopBar.setOrientation(LinearLayout.HORIZONTAL);
        relTopBar.setLayoutParams(relTop);
        relTopBar.setBackgroundColor(BAR_COLOR);
        relAll.addView(relTopBar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            relTopBar.setElevation(2);
        }

        // close button
        mBtnClose = new XButton(this);
        LinearLayout.LayoutParams relX = new LinearLayout.LayoutParams(topBar, topBar);
        mBtnClose.setLayoutParams(relX);
        mBtnClose.setBackgroundColor(Color.TRANSPARENT);
        relTopBar.addView(mBtnClose);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClosePressed();
            }
        });

        // title label
        mTitle = new TextView(this);
        // Width 0 with weight 1 lets the title take all the top-bar width left between the close
        // and refresh buttons.
        LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(0, topBar);
        titleLP.weight = 1;
        mTitle.setLayoutParams(titleLP);
        mTitle.setBackgroundColor(Color.TRANSPARENT);
        mTitle.setTextColor(DARK_COLOR);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(18);
        mTitle.setText("");
        relTopBar.addView(mTitle);

        // refresh button
        mBtnRefresh = new RefreshButton(this);
        LinearLayout.LayoutParams relRefresh = new LinearLayout.LayoutParams(topBar, topBar);
        mBtnRefresh.setLayoutParams(relRefresh);
        mBtnRefresh.setBackgroundColor(Color.TRANSPARENT);
        relTopBar.addView(mBtnRefresh);
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRefreshPressed();
            }
        });

        // Scroll view
        mScrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        scrollViewParams.weight = 1;
        mScrollView.setLayoutParams(scrollViewParams);
        mScrollView.setBackgroundColor(Color.WHITE);
        relAll.addView(mScrollView);

        // linear layout like table
        mLinearLayout = new LinearLayout(this);
        // The inner layout and the WebView are both given fixed pixel sizes matching the computed
        // page area, not MATCH_PARENT.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(nWidth, nHeight);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setLayoutParams(linearParams);
        mLinearLayout.setBackgroundColor(Color.WHITE);
        mScrollView.addView(mLinearLayout);

        // web view
        mWebView = new WebView(this);
        LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(nWidth, nHeight);
        mWebView.setLayoutParams(linearParams1);
        mWebView.setBackgroundColor(Color.WHITE);
        mLinearLayout.addView(mWebView);

        // bottom bar panel
        RelativeLayout relBottomBar = new RelativeLayout(this);
        RelativeLayout.LayoutParams relBottom = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomBar);
        relBottomBar.setLayoutParams(relBottom);
        relBottomBar.setBackgroundColor(BAR_COLOR);
        relAll.addView(relBottomBar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            relBottomBar.setElevation(2);
        }

        // left arrow button
        mBtnPrev = new LeftArrowButton(this);
        // The id exists only so the forward button's RIGHT_OF rule can refer to this view.
        mBtnPrev.setId(9898);
        RelativeLayout.LayoutParams relPrev = new RelativeLayout.LayoutParams(bottomBar, bottomBar);
        mBtnPrev.setLayoutParams(relPrev);
        mBtnPrev.setBackgroundColor(Color.TRANSPARENT);
        relBottomBar.addView(mBtnPrev);
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPrevPressed();
            }
        });

        // right arrow button
        mBtnNext = new RightArrowButton(this);
        RelativeLayout.LayoutParams relNext = new RelativeLayout.LayoutParams(bottomBar, bottomBar);
        relNext.addRule(RelativeLayout.RIGHT_OF, mBtnPrev.getId());
        mBtnNext.setLayoutParams(relNext);
        mBtnNext.setBackgroundColor(Color.TRANSPARENT);
        relBottomBar.addView(mBtnNext);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnNextPressed();
            }
        });

        // rotating progress indicator
        actInd = new ProgressBar(this);
        // Half the bar height in each direction and centred, so the spinner sits in the middle of
        // the bottom bar.
        RelativeLayout.LayoutParams relActInd = new RelativeLayout.LayoutParams(bottomBar/2, bottomBar/2);
        relActInd.addRule(RelativeLayout.CENTER_IN_PARENT);
        actInd.setLayoutParams(relActInd);
        // Below Lollipop the spinner is tinted through the support library's DrawableCompat
        // wrapper; from Lollipop on a SRC_IN colour filter is applied to the drawable directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(actInd.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, DARK_COLOR);
            actInd.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            actInd.getIndeterminateDrawable().setColorFilter(DARK_COLOR, PorterDuff.Mode.SRC_IN);
        }
        actInd.setIndeterminate(true);
        relBottomBar.addView(actInd);

        // open external button
        mBtnOpenExternal = new GetOutButton(this);
        RelativeLayout.LayoutParams relOpenExternal = new RelativeLayout.LayoutParams(bottomBar, bottomBar);
        relOpenExternal.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mBtnOpenExternal.setLayoutParams(relOpenExternal);
        mBtnOpenExternal.setBackgroundColor(Color.TRANSPARENT);
        relBottomBar.addView(mBtnOpenExternal);
        mBtnOpenExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOpenExternalPressed();
            }
        });
    }

    /**
     * Default to a 320 px reference width and a ratio of 1 until CalcScreenRatio runs.
     */
    private static double g_fScreenRatio = 1;
    private static int g_nScreenWidth = 320;

    /**
     * Uses the shorter screen side, so the result is the same in both orientations. Example:
     * 720x1280 and 1280x720 both give width 720 and ratio 720/320 = 2.25.
     */
    protected static void CalcScreenRatio(Context ctx) {
        int nWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        int nHeight = ctx.getResources().getDisplayMetrics().heightPixels;
        if( nHeight > nWidth ) {
            g_nScreenWidth = nWidth;
            g_fScreenRatio = nWidth / 320.0;
        }
        else {
            g_nScreenWidth = nHeight;
            g_fScreenRatio = nHeight / 320.0;
        }
    }

    /**
     * Converts dp to pixels, with +0.5 rounding to nearest before the int cast. Example: 50 dp at
     * density 1.5 gives 75.5, which casts to 75; 3 dp at density 3 gives 9.5, which casts to 9.
     */
    protected static int CalcDPIToReal(Context ctx, int dp_size) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return (int) (dp_size * metrics.density + 0.5);
    }
}
