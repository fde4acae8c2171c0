/*
 * Connects the SDK's ad objects to a controller script that runs in the JavascriptEngine page.
 * Java calls such as callBannerLoad evaluate init() and then a load function in the script. The
 * script answers through the objects registered as MFXController and MFXListener, naming each ad
 * by guid. That guid is looked up in static maps the ads must be added to beforehand, so an
 * unregistered guid turns the script's call into a no-op apart from logging. Listener
 * notifications are posted to mainHandler, and loads, deallocation notices, lifecycle notices and
 * controller calls reach the script only on KitKat (API 19) or later.
 */
package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.FuncsForJS.StorageAPI;
import com.bravotra.android.core.javascriptengine.FuncsForJS.SystemAPI;
import com.bravotra.android.core.javascriptengine.proxies.ProxyFactory;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllerEngine extends JavascriptEngine {

    /**
     * The one shared engine, set by the first successful sharedInstance call and never cleared in
     * this class; it is null until then, which getInstance and controllerReady both expose.
     */
    private static ControllerEngine instance;

    /**
     * Taken from ProxyFactory in the constructor; it may be null, in which case cacheVideoURL
     * hands URLs back unchanged.
     */
    ProxyFactory proxy;

    private final Context context;
    private Listener listener;

    /**
     * These maps are keyed by guid and shared by every instance. Adding a second ad with the same
     * guid replaces the first. The script's calls change the banner and interstitial maps on the
     * bridge thread while the lifecycle calls iterate them on the main thread.
     */
    private static Map<String, BannerInner> mBannersMap = new ConcurrentHashMap<>();
    private static Map<String, InterstitialInner> mIntersMap = new ConcurrentHashMap<>();
    /**
     * Unlike the banner and interstitial maps, these two are plain HashMaps. Interstitial
     * activities are reached by the script's callFunc and CloseAd, and natives by the MFXListener
     * native callbacks.
     */
    private static HashMap<String, InterstitialActivity> mInterActsMap = new HashMap<>();
    private static HashMap<String, NativeInner> mNativesMap = new HashMap<>();

    /**
     * Returns the shared engine, building it on the first call, which is the only call that passes
     * htmlToLoad and cb to the constructor. Later calls ignore htmlToLoad and invoke cb.onReady
     * synchronously with the existing instance, without checking whether its page has finished
     * loading. If the constructor throws, instance stays null and the next call tries again.
     */
    public static ControllerEngine sharedInstance(Context ctx, String htmlToLoad, OnReadyCallback cb) throws JavascriptEngineInitException {
        if (instance == null) {
            instance = new ControllerEngine(ctx, htmlToLoad, cb);
        }
        else if (cb != null) {
            cb.onReady(instance);
        }

        return instance;
    }

    /**
     * May return null before the first sharedInstance call; callControllerFunc checks for that,
     * onDestroy does not.
     */
    public static ControllerEngine getInstance() {
        return instance;
    }

    /**
     * Guard to use before driving the engine: it returns false, with an error log, when no
     * instance exists yet or its isEngineReady reports not ready.
     */
    public static boolean controllerReady() {
        if (instance == null || !instance.isEngineReady()) {
            Log.e("BravotraSDK", "### Looks like you BravotraSDK is not ready yet ###");
            return false;
        }

        return true;
    }

    public interface Listener {
        void onBravoTraControllerLoaded();
        void onError(Exception e);
    }

    public ControllerEngine(Context ctx, String htmlToLoad, OnReadyCallback cb) throws JavascriptEngineInitException {

        // The superclass must be built first, because mainHandler, evaluate and addJSInterface
        // used throughout this class come from it.
        super(ctx, htmlToLoad, cb);

        context = ctx;
        proxy = ProxyFactory.getOurProxy(context);

        // add here javascript interface objects/methods

        this.addJSInterface(new SystemAPI(context),"MFXSystem");
        // Each object is exposed to the page's script under the given global name; the script
        // reaches ControllerAPI as MFXController and ListenerAPI as MFXListener.
        this.addJSInterface(new StorageAPI(context),"MFXStorage");
        this.addJSInterface(new ControllerAPI(context),"MFXController");
        this.addJSInterface(new ListenerAPI(context),"MFXListener");
    }

    /* JS intefrace  */

    @JavascriptInterface
    public String cacheVideoURL(String url) {
        // Without a proxy the URL is returned as it came in, so the caller always gets a usable
        // URL string; the false flag is passed to the proxy unchanged.
        if (proxy != null) {
            return proxy.getOurProxyUrl(url, false);
        }
        else
            return url;
    }

    /**
     * Starts a banner load whose every outcome is asynchronous. Early failures are posted to
     * listener on mainHandler rather than called directly, so this method returns before
     * onBannerLoadFailed runs. Otherwise the result comes later from the script through
     * ListenerAPI.bannerLoaded or bannerFailed. Those find the banner only if addBannerToMap has
     * been called with it, and they use the banner's own listener; the listener passed here serves
     * only the early and JSON failures.
     */
    public void callBannerLoad(Context ctx, BannerInner bannerAd, BannerInner.BannerInnerListener listener) {

        final String guid = bannerAd.getGuid();
        final String invh = bannerAd.getInvh();
        final int adWidth = bannerAd.getAdWidth();
        final int adHeight = bannerAd.getAdHeight();

        // Below KitKat (API 19) the script is never run, so the load is reported as "No fill" at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onBannerLoadFailed(bannerAd, "No fill");
                    }
                });
            }
            return;
        }

        // The inventory hash must match a publication in the loaded configuration; an unknown hash
        // fails without touching the script.
        JSONObject pub = MFXConfiguration.sharedInstance(ctx).getPublicationForInvh(invh);
        if (pub == null) { // illegal inventory hash
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onBannerLoadFailed(bannerAd, "Illegal inventory hash");
                    }
                });
            }
            return;
        }

        // init() is evaluated before each load, and the load call is built only once its result
        // arrives; the value init() returns is not inspected.
        String function = "init();";

        evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject jsParams = new JSONObject();
                try {
                    jsParams.put("guid", guid);
                    jsParams.put("invh", invh);
                    jsParams.put("adspace_width", adWidth);
                    jsParams.put("adspace_height", adHeight);
                    float floorPrice = bannerAd.getBannerFloorPrice();
                    // A negative floor price means none was set, so r_floor is left out, while 0
                    // is sent. A 320x50 banner with floor 0.5 gives a call like
                    // BannerLoad({"guid":"g1","invh":"h1","adspace_width":320,"adspace_height":50,"r_floor":0.5});.
                    if (floorPrice >= 0) {
                        jsParams.put("r_floor", floorPrice);
                    }
                    // The JSON text is spliced in as a script object literal, not as a quoted
                    // string.
                    String function = String.format("BannerLoad(%s);", jsParams);
                    // The returned value is ignored; success and failure arrive later through
                    // ListenerAPI.
                    evaluate(function, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } catch (JSONException e) {
                    // A JSONException, which JSONObject throws for example on a NaN or infinite
                    // floor price, is passed on with its message.
                    if (listener != null) {
                        mainHandler.post(new BravoTraRunnable(ctx) {
                            @Override
                            public void bravoTraRun() {
                                listener.onBannerLoadFailed(bannerAd, e.getLocalizedMessage());
                            }
                        });
                    }
                }

            }
        });

    }

    /**
     * Notifies the script only for a guid still in the banner map. The entry itself stays in the
     * map; within this class, only CloseAd removes banners.
     */
    public void releaseBanner(final String guid) {
        BannerInner bannerAd = getBannerByGUID(guid);
        if (bannerAd != null) {
            callNewBannerDeallocated(bannerAd);
        }
    }

    public void callNewBannerDeallocated(BannerInner bannerAd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Guid and invh go in as single-quoted string arguments, e.g.
            // DeallocatedBanner('g1','h1'). On older API levels nothing is sent.
            String function = String.format("DeallocatedBanner('%s','%s');", bannerAd.getGuid(), bannerAd.getInvh());
            evaluate(function);
        }
    }

    /**
     * Same flow as callBannerLoad, using the interstitial floor price and InterstitialLoad. A
     * successful load is announced later by ListenerAPI.interstitialLoaded, which stores the
     * script's response on the ad, but only if addInterstitialToMap has been called with it.
     */
    public void callInterstitialLoad(Context ctx, InterstitialInner interstitialAd, InterstitialInner.InterstitialInnerListener listener) {

        final String guid = interstitialAd.getGuid();
        final String invh = interstitialAd.getInvh();
        final int adWidth = interstitialAd.getAdWidth();
        final int adHeight = interstitialAd.getAdHeight();

        // Same "No fill" shortcut as for banners on API levels below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onInterstitialLoadFailed(interstitialAd, "No fill");
                    }
                });
            }
            return;
        }

        JSONObject pub = MFXConfiguration.sharedInstance(ctx).getPublicationForInvh(invh);
        if (pub == null) { // illegal inventory hash
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onInterstitialLoadFailed(interstitialAd, "Illegal inventory hash");
                    }
                });
            }
            return;
        }

        String function = "init();";

        evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject jsParams = new JSONObject();
                try {
                    jsParams.put("guid", guid);
                    jsParams.put("invh", invh);
                    jsParams.put("adspace_width", adWidth);
                    jsParams.put("adspace_height", adHeight);
                    // Negative means no floor, so r_floor is omitted exactly as in callBannerLoad.
                    float floorPrice = interstitialAd.getInterstitialFloorPrice();
                    if (floorPrice >= 0) {
                        jsParams.put("r_floor", floorPrice);
                    }
                    String function = String.format("InterstitialLoad(%s);", jsParams);
                    evaluate(function, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } catch (JSONException e) {
                    if (listener != null) {
                        mainHandler.post(new BravoTraRunnable(ctx) {
                            @Override
                            public void bravoTraRun() {
                                listener.onInterstitialLoadFailed(interstitialAd, e.getLocalizedMessage());
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Like releaseBanner, this notifies the script only for a guid still in the interstitial map,
     * and it leaves the entry in place.
     */
    public void releaseInterstitial(final String guid) {
        InterstitialInner interAd = getInterstitialByGUID(guid);
        if (interAd != null) {
            callNewInterstitialDeallocated(interAd);
        }
    }

    public void callNewInterstitialDeallocated(InterstitialInner interstitialAd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // E.g. DeallocatedInterstitial('g1','h1'); nothing is sent below KitKat.
            String function = String.format("DeallocatedInterstitial('%s','%s');", interstitialAd.getGuid(), interstitialAd.getInvh());
            evaluate(function);
        }
    }

    /**
     * Asks the script to show an interstitial. adResponse goes in as a JSON string value, so the
     * call looks like ShowInterstitial({"guid":"g1","resp":"..."}). Below KitKat nothing happens
     * and no listener is told, and a JSON error is reported through onInterstitialLoadFailed.
     */
    public void callShowInterstitial(final Context ctx, InterstitialInner interstitialAd, String adResponse, InterstitialInner.InterstitialInnerListener listener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            final String guid = interstitialAd.getGuid();
            final String invh = interstitialAd.getInvh();

            JSONObject jsParams = new JSONObject();
            try {
                jsParams.put("guid", guid);
                jsParams.put("resp", adResponse);
                String function = String.format("ShowInterstitial(%s);", jsParams);
                evaluate(function, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } catch (JSONException e) {
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(ctx) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialLoadFailed(interstitialAd, e.getLocalizedMessage());
                        }
                    });
                }
            }
        }

    }

    /**
     * Unlike the other loads, the caller builds the whole parameter object, and it is handed to
     * NativeLoad unchanged, with no size or floor price added here. The native must already be in
     * the native map for nativeReady and nativeError to reach it.
     */
    public void callNativeLoad(final Context ctx, final NativeInner nativeAd, final JSONObject jsParams, final NativeInner.NativeInnerListener listener) {

        final String guid = nativeAd.getGuid();
        final String invh = nativeAd.getInvh();

        // Same "No fill" and unknown-hash early failures as the banner and interstitial loads,
        // posted to the given listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onNativeLoadFailed(nativeAd, "No fill");
                    }
                });
            }
            return;
        }

        JSONObject pub = MFXConfiguration.sharedInstance(ctx).getPublicationForInvh(invh);
        if (pub == null) { // illegal inventory hash
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onNativeLoadFailed(nativeAd, "Illegal inventory hash");
                    }
                });
            }
            return;
        }

        String function = "init();";

        evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String function = String.format("NativeLoad(%s);", jsParams);
                evaluate(function, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });

    }

    /**
     * Notifies the script and, through callNewNativeDeallocated, drops the native from the map,
     * but only for a guid that is still registered.
     */
    public void releaseNative(final String guid) {
        NativeInner nativeAd = getNativeByGUID(guid);
        if (nativeAd != null) {
            callNewNativeDeallocated(nativeAd);
        }
    }

    /**
     * Unlike the banner and interstitial versions, this also removes the native from its map, and
     * it does so on every API level, not only where the script is told.
     */
    public void callNewNativeDeallocated(NativeInner nativeAd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String function = String.format("DeallocatedNative('%s','%s');", nativeAd.getGuid(), nativeAd.getInvh());
            evaluate(function);
        }

        removeNativeFromMap(nativeAd);
    }

    /**
     * Hands an error and a result back to the script callback registered under cb_id, using the
     * superclass helper.
     */
    public void callControllerCallback(String cb_id, String error, String result) {
        callCallbackWithTwoStrings(cb_id, error, result);
    }

    /**
     * Calls a named global function in the script with an object holding only the guid; name
     * "Refresh" and guid "g1" give Refresh({"guid":"g1"}).
     */
    public static void callControllerFunc(Context ctx, String guid, String name) {
        callControllerFunc(ctx, guid, name, null);
    }

    /**
     * Wraps a single field into a JSON object first, so fieldName "k", fieldValue "v" and guid
     * "g1" lead to name({"k":"v","guid":"g1"}). If building the object fails, nothing is called.
     */
    public static void callControllerFunc(Context ctx, String guid, String name, String fieldName, String fieldValue) {
        JSONObject json = new JSONObject();
        try {
            json.put(fieldName, fieldValue);
            callControllerFunc(ctx, guid, name, json.toString());
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Goes through ControllerAPI.callFunc with the guid "MFXController", which runs name(params)
     * in the script on mainHandler's thread. It does nothing, silently, when the context is null,
     * the SDK or engine has no instance, or strJson is not a valid JSON object.
     */
    public static void callControllerFunc(Context context, String guid, String name, String strJson) {
        if (context != null) {
            BravotraSDK sdk = BravotraSDK.sharedInstance(context);
            if (sdk != null) {
                ControllerEngine ctrlEngine = ControllerEngine.getInstance();

                if (ctrlEngine != null) {
                    ControllerAPI ctrlAPI = ctrlEngine.getControllerAPI(context);
                    if (ctrlAPI != null) {
                        try {
                            JSONObject jsParams = new JSONObject();
                            // A null string, or the text null or undefined in any letter case,
                            // starts from an empty object instead of being parsed.
                            if (strJson != null && !strJson.equalsIgnoreCase("null") && !strJson.equalsIgnoreCase("undefined")) {
                                jsParams = new JSONObject(strJson);
                            }
                            // The guid replaces any guid field already in strJson; with a null
                            // guid the object is sent as parsed.
                            if (guid != null) {
                                jsParams.put("guid", guid);
                            }
                            ctrlAPI.callFunc("MFXController", name, jsParams.toString());
                        } catch (JSONException e) {
                            // do nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a new ControllerAPI on each call rather than the one registered with the page; it
     * holds nothing but the context, so both behave the same.
     */
    public ControllerAPI getControllerAPI(Context ctx) {
        return new ControllerAPI(ctx);
    }

    /**
     * Methods the controller script calls through the MFXController object. WebView runs
     * JavascriptInterface methods on its own bridge thread, not the main thread, which is why
     * callFunc posts its evaluate to mainHandler.
     */
    public class ControllerAPI  {
        Context mContext;
        public ControllerAPI(Context context){
            mContext = context;
        }

        /**
         * Returns the publication for invh as JSON text, or "{}" when there is no context or the
         * hash is unknown, so the script always receives parseable JSON.
         */
        @JavascriptInterface
        public String readPublication(String invh){

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls readPublication(" + invh + ") ###");

            JSONObject res = null;
            if (mContext != null) {
                res = MFXConfiguration.sharedInstance(mContext).getPublicationForInvh(invh);
            }
            if (res == null) {
                res = new JSONObject();
            }

            return res.toString();
        }

        /**
         * Passes tag HTML to the ad with this guid. A banner wins over an interstitial with the
         * same guid, and an unknown guid is ignored.
         */
        @JavascriptInterface
        public void setHTML(String guid, String html, String params, String cb_id) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls setHTML(" + guid + ") ###");

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                bannerAd.setTagHTML(guid, html, params, cb_id);
                return;
            }

            InterstitialInner interAd = getInterstitialByGUID(guid);
            if (interAd != null) {
                interAd.setTagHTML(guid, html, params, cb_id);
                return;
            }
        }

        /**
         * Overload without a callback id, for script calls that expect no answer.
         */
        @JavascriptInterface
        public void callFunc(String guid, String name, String params) {
            callFunc(guid, name, params, null);
        }

        /**
         * Routes a script call. The guid "MFXController", in any letter case, means run
         * name(params) back in the controller script. Any other guid names a tag, tried first as a
         * banner and then as an interstitial activity, and is dropped if neither matches; a loaded
         * interstitial that has no activity is not reached. guid must not be null.
         */
        @JavascriptInterface
        public void callFunc(String guid, String name, String params, String cb_id) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls callFunc(" + guid + ", " + name + ") ###");

            if (guid.equalsIgnoreCase("MFXController")) { // callbacks for API calls from controller
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // params is inserted as script text, so it has to be a valid argument
                    // expression such as a JSON object; "Foo" with {"a":1} becomes Foo({"a":1}).
                    final String cbStr = String.format("%s(%s)", name, params);
                    Log.v("BravotraSDK", "dbg: ### CONTROLLER calls " + cbStr + " ###");
                    // evaluate is only run on mainHandler's thread: inline when already there, as
                    // when callControllerFunc is used from the main thread, and posted otherwise.
                    if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
                        evaluate(cbStr, null);
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                evaluate(cbStr, null);
                            }
                        });
                    }
                }
                return;
            }

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                bannerAd.callTagFunc(name, params, cb_id);
                return;
            }

            InterstitialActivity interActivity = getInterstitialActivityByGUID(guid);
            if (interActivity != null) {
                interActivity.callTagFunc(name, params, cb_id);
                return;
            }
        }

        /**
         * Schedules the next banner refresh. -1 means unset, the publication period overrides the
         * app's rate, and the app's rate overrides the configured default. Config 30, app -1 and
         * publication 60 give 60; config 30, app 45 and publication -1 give 45. Interstitials and
         * unknown guids are ignored.
         */
        @JavascriptInterface
        public void SetRefreshTimeout(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls SetRefreshTimeout(" + guid + ") ###");

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                int refreshRateFromCfg = MFXConfiguration.sharedInstance(mContext).getRefreshRateConfig(mContext);
                int refreshRateFromApp = bannerAd.getAppRefreshRate();
                int refreshRateFromPub = MFXConfiguration.sharedInstance(mContext).getPublicationRefreshPeriod(bannerAd.getInvh());

                int nextRefreshIn = refreshRateFromCfg;
                if (refreshRateFromApp != -1) {
                    nextRefreshIn = refreshRateFromApp;
                }
                if (refreshRateFromPub != -1) {
                    nextRefreshIn = refreshRateFromPub;
                }

                // A result of 0 stops here, and so does an app rate of 0 even when the publication
                // sets a period: config 30, app 0 and publication 60 schedule nothing.
                if (nextRefreshIn == 0 || refreshRateFromApp == 0)
                    return;

                bannerAd.triggerRefreshIn(nextRefreshIn);
                return;
            }
        }

        /**
         * Closes the ad with this guid and forgets it, handling only the first match in the order
         * banner, interstitial activity, interstitial. For an activity, the InterstitialInner with
         * the same guid stays in its map, and a bare InterstitialInner is removed without any
         * close call.
         */
        @JavascriptInterface
        public void CloseAd(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls CloseAd(" + guid + ") ###");

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                bannerAd.closeTagAd();
                removeBannerFromMap(bannerAd);
                return;
            }

            InterstitialActivity interActivity = getInterstitialActivityByGUID(guid);
            if (interActivity != null) {
                interActivity.closeTagAd();
                removeInterstitialActivityFromMap(interActivity);
                return;
            }

            InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                removeInterstitialFromMap(interstitialAd);
            }
        }

        @JavascriptInterface
        public void KillWV(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls KillWV(" + guid + ") ###");

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                return;
            }

            InterstitialActivity interActivity = getInterstitialActivityByGUID(guid);
            if (interActivity != null) {
                return;
            }
        }
    }

    /**
     * Events the controller script reports through the MFXListener object. Each method logs the
     * event to ReportsQueueManager, looks up the ad by guid in the map for its kind, and posts the
     * matching listener call to mainHandler, so app code runs on the main thread. An unknown guid
     * or a null listener leaves only the log entry. The listener is read from the ad when the
     * event arrives, not taken from the load call.
     */
    public class ListenerAPI  {
        Context mContext;
        public ListenerAPI(Context context){
            mContext = context;
        }

        /**
         * The reason is appended to the logged event text and passed to the listener unchanged.
         */
        @JavascriptInterface
        public void bannerFailed(String guid, final String reason) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFailed(" + guid + ", " + reason + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerError: "+reason, "banner", ReportsQueueManager.getLineNumber());

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerLoadFailed(bannerAd, reason);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void bannerLoaded(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerLoaded(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerLoaded", "banner", ReportsQueueManager.getLineNumber());

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerLoaded(bannerAd);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void bannerShown(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerShown(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerShown", "banner", ReportsQueueManager.getLineNumber());

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerShown(bannerAd);
                        }
                    });
                }
            }
        }

        /**
         * The clicked URL from the script is forwarded to the listener as given; it is not written
         * to the event log.
         */
        @JavascriptInterface
        public void bannerClicked(String guid, final String url) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClicked(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerClicked", "banner", ReportsQueueManager.getLineNumber());

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerClicked(bannerAd, url);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void bannerFinished(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFinished(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerFinished", "banner", ReportsQueueManager.getLineNumber());

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerFinished(bannerAd);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void bannerClosed(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClosed(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerClosed", "banner", ReportsQueueManager.getLineNumber());

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerClosed(bannerAd);
                        }
                    });
                }
            }
        }

        /**
         * Interstitial failures are matched against the interstitial map, not the activity map, so
         * they reach an ad only while it is registered by addInterstitialToMap.
         */
        @JavascriptInterface
        public void interstitialFailed(String guid, final String reason) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFailed(" + guid + ", " + reason + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialError: "+reason, "interstitial", ReportsQueueManager.getLineNumber());

            InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialLoadFailed(interstitialAd, reason);
                        }
                    });
                }
            }
        }

        /**
         * Stores the script's response on the ad synchronously, on the bridge thread, before the
         * notification is posted, so the response is already set when onInterstitialLoaded runs.
         */
        @JavascriptInterface
        public void interstitialLoaded(String guid, final String response) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialLoaded(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialLoaded", "interstitial", ReportsQueueManager.getLineNumber());

            InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                interstitialAd.setAdResponse(response);
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialLoaded(interstitialAd);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void interstitialShown(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialShown(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialShown", "interstitial", ReportsQueueManager.getLineNumber());

            InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialShown(interstitialAd);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void interstitialClicked(String guid, final String url) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClicked(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialClicked", "interstitial", ReportsQueueManager.getLineNumber());

            InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialClicked(interstitialAd, url);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void interstitialFinished(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFinished(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialFinished", "interstitial", ReportsQueueManager.getLineNumber());

            InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialFinished(interstitialAd);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void interstitialClosed(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClosed(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialClosed", "interstitial", ReportsQueueManager.getLineNumber());

            InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialClosed(interstitialAd);
                        }
                    });
                }
            }
        }

        /**
         * Reported to the listener as a load failure, with the reason unchanged.
         */
        @JavascriptInterface
        public void nativeError(String guid, final String reason) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeError(" + guid + ", " + reason + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onNativeError: "+reason, "native", ReportsQueueManager.getLineNumber());

            NativeInner nativeAd = getNativeByGUID(guid);
            if (nativeAd != null) {
                final NativeInner.NativeInnerListener listener = nativeAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onNativeLoadFailed(nativeAd, reason);
                        }
                    });
                }
            }
        }

        /**
         * No listener is called here: the response goes straight to the native ad, and it is
         * handled on the bridge thread rather than through mainHandler.
         */
        @JavascriptInterface
        public void nativeReady(String guid, final String resp) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeReady(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onNativeLoaded", "native", ReportsQueueManager.getLineNumber());

            NativeInner nativeAd = getNativeByGUID(guid);
            if (nativeAd != null) {
                nativeAd.handleAdResponse(resp);
            }
        }

        @JavascriptInterface
        public void nativeClick(String guid) {

            Log.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeClick(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onNativeClick", "native", ReportsQueueManager.getLineNumber());

            NativeInner nativeAd = getNativeByGUID(guid);
            if (nativeAd != null) {
                final NativeInner.NativeInnerListener listener = nativeAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onNativeClicked(nativeAd);
                        }
                    });
                }
            }
        }
    }

    /**
     * Pauses each registered banner and interstitial, then sends the script their guids as one
     * JSON array inside a quoted string, e.g. OnPause('["g1","g2"]'), or OnPause('[]') when there
     * are no ads. Natives and interstitial activities are not included. Below KitKat the ads are
     * still paused, but the script is not told.
     */
    public void onPause(Context appCtx) {
        JSONArray arrGUIDs = new JSONArray();
        // Iterators over a ConcurrentHashMap are weakly consistent, so ads that the script adds or
        // removes on its thread during the loop do not make it throw.
        Iterator it = mBannersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            BannerInner banner = (BannerInner) pair.getValue();
            banner.onPause(appCtx);
            arrGUIDs.put(banner.getGuid());
        }

        it = mIntersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            InterstitialInner inter = (InterstitialInner) pair.getValue();
            inter.onPause(appCtx);
            arrGUIDs.put(inter.getGuid());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String function = String.format("OnPause('%s');", arrGUIDs.toString());
            evaluate(function);
        }
    }

    /**
     * Mirror of onPause: it resumes the same kinds of ads and calls OnResume with their guids.
     */
    public void onResume(Context appCtx) {
        JSONArray arrGUIDs = new JSONArray();

        Iterator it = mBannersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            BannerInner banner = (BannerInner) pair.getValue();
            banner.onResume(appCtx);
            arrGUIDs.put(banner.getGuid());
        }

        it = mIntersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            InterstitialInner inter = (InterstitialInner) pair.getValue();
            inter.onResume(appCtx);
            arrGUIDs.put(inter.getGuid());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String function = String.format("OnResume('%s');", arrGUIDs.toString());
            evaluate(function);
        }
    }

    /**
     * Sends a deallocation notice for each registered banner, interstitial and native. It is
     * static but goes through getInstance, so the engine must exist whenever any of these maps is
     * non-empty. Banners and interstitials stay in their maps afterwards, while natives are
     * removed by callNewNativeDeallocated.
     */
    public static void onDestroy(Context appCtx) {

        Iterator it = mBannersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            BannerInner bannerAd = (BannerInner) pair.getValue();
            ControllerEngine.getInstance().callNewBannerDeallocated(bannerAd);
        }

        it = mIntersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            InterstitialInner interAd = (InterstitialInner) pair.getValue();
            ControllerEngine.getInstance().callNewInterstitialDeallocated(interAd);
        }

        // iterate over a copy, deallocating a native removes it from the map
        it = new HashMap<>(mNativesMap).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            NativeInner nativeAd = (NativeInner) pair.getValue();
            ControllerEngine.getInstance().callNewNativeDeallocated(nativeAd);
        }

    }

    /* GDPR */

    public void setGDPR(boolean bIsConsented) {

        // Stores "1" for true and "0" for false under the IAB consent key in the app's default
        // shared preferences. apply writes to disk in the background, while the in-memory value is
        // visible at once.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("IABConsent_SubjectToGDPR", bIsConsented ? "1" : "0");
        editor.apply();
    }

    public void setGDPRConsentString(String consentString) {

        // The consent string is stored as given, next to the flag written by setGDPR.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("IABConsent_ConsentString", consentString);
        editor.apply();
    }

    /* Adapters */

    public void setDemoAge(String demoAge) {
        // Demographic and location values go through MFXStorage rather than the default shared
        // preferences used for consent.
        MFXStorage.sharedInstance(context).setPrefString("demo_age", demoAge);
    }

    public void setDemoGender(String demoGender) {
        MFXStorage.sharedInstance(context).setPrefString("demo_gender", demoGender);
    }

    public void setDemoKeywords(String demoKeywords) {
        MFXStorage.sharedInstance(context).setPrefString("demo_keywords", demoKeywords);
    }

    public void setLatitude(double latitude) {
        // Latitude and longitude are stored under separate keys, so setting only one leaves the
        // other as it was.
        MFXStorage.sharedInstance(context).setPrefDouble("adapter_latitude", latitude);
    }

    public void setLongitude(double longitude) {
        MFXStorage.sharedInstance(context).setPrefDouble("adapter_longitude", longitude);
    }

    /**
     * Lookups return null for unknown guids. Like the other map helpers they are static, so they
     * work before any engine exists.
     */
    public static BannerInner getBannerByGUID(String guid) {
        return mBannersMap.get(guid);
    }

    public static void addBannerToMap(BannerInner bannerAd) {
        // Replaces any banner already stored under the same guid.
        mBannersMap.put(bannerAd.getGuid(),bannerAd);
    }

    public static void removeBannerFromMap(BannerInner bannerAd) {
        // Removal uses the ad's guid at that moment, so it finds the entry only if that guid
        // matches the one the ad was added with.
        mBannersMap.remove(bannerAd.getGuid());
    }

    public static InterstitialInner getInterstitialByGUID(String guid) {
        return mIntersMap.get(guid);
    }

    public static void addInterstitialToMap(InterstitialInner interstitialAd) {
        mIntersMap.put(interstitialAd.getGuid(),interstitialAd);
    }

    public static void removeInterstitialFromMap(InterstitialInner interstitialAd) {
        mIntersMap.remove(interstitialAd.getGuid());
    }

    public static InterstitialActivity getInterstitialActivityByGUID(String guid) {
        // Returns null for unknown guids; callFunc and CloseAd use it to reach a shown
        // interstitial.
        return mInterActsMap.get(guid);
    }

    public static void addInterstitialActivityToMap(InterstitialActivity interstitialActivity) {
        mInterActsMap.put(interstitialActivity.getGuid(),interstitialActivity);
    }

    public static void removeInterstitialActivityFromMap(InterstitialActivity interstitialActivity) {
        mInterActsMap.remove(interstitialActivity.getGuid());
    }

    public static NativeInner getNativeByGUID(String guid) {
        return mNativesMap.get(guid);
    }

    public static void addNativeToMap(NativeInner nativeAd) {
        // Natives must be added here before the script answers a callNativeLoad, or nativeReady
        // and nativeError find nothing.
        mNativesMap.put(nativeAd.getGuid(), nativeAd);
    }

    public static void removeNativeFromMap(NativeInner nativeAd) {
        mNativesMap.remove(nativeAd.getGuid());
    }

}
