package com.bravotra.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.Networking;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.javascriptengine.JavascriptEngine;

import java.util.Map;

////////////////////////////////////////////////////////////////////////////////
// class BravotraSDK
////////////////////////////////////////////////////////////////////////////////

/**
 * This class is used for creating the single Bravotra SDK instance
 *
 * This class is implemented as Singleton
 * To prevent multiple instances of thesame class, use only one of the static 'init' and 'sharedInstance' methods
 *
 */
public class BravotraSDK {

    /**
     * This is volatile so the double-checked locking below publishes a fully constructed instance.
     * Without it, another thread could see a non-null reference before the constructor has
     * finished.
     */
    private static volatile BravotraSDK instance = null;

    // variables: ---
    private static String mControllerJSScript             = null; // stores the javascript that will run in the controller
    /**
     * This is set only by startControllerJS. It stays null until the controller script has loaded
     * and the engine has been constructed.
     */
    private static ControllerEngine mControllerEngine     = null;
    private static CountDownTimer mScriptPollingCounter   = null;
    private static Context mScriptPollingContext          = null; // used to keep app context for the javascript polling counter

    /**
     * This method is the getter for the single instance of this class
     *
     * This static getter should be used with the following logic pattern:
     * 1. Use this method to get the single instance of Bravotra SDK
     * 2. If instance already inited - the returned instance will be of a singleton running as usual
     * 3. If not inited before - the previous method will also init (create) the instance
     *
     * Pros: - no need to init anything beforehand or verify possible null instance
     * Cons: - init and instance get is done under the hood
     *       - all other consequences of a getter-init method pattern
     *
     * @param ctx Use some context object here, e.g., the app context or the container (activity/fragment) context
     * @return The single instance of the Bravotra SDK
     */
    public static BravotraSDK sharedInstance(Context ctx) {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance. The context
        // passed by the first caller is the one used; contexts passed later are ignored.
        if (instance == null) {
            synchronized (BravotraSDK.class) {
                if (instance == null) {
                    instance = new BravotraSDK(ctx); // init the instance if first time called here
                }
            }
        }
        return instance;
    }

    /**
     * Use this method to create the SDK instance and start loading any required resources and properties.
     *
     * It is highly recommended to call this method upon application startup.
     *
     * @param ctx   The application context
     */
    public static void init(Context ctx) {
        // This follows the same double-checked pattern as sharedInstance, so calling init after
        // sharedInstance, or calling init twice, builds nothing new. The debug log below is
        // written on every call.
        if (instance == null) {
            synchronized (BravotraSDK.class) {
                if (instance == null) {
                    instance = new BravotraSDK(ctx); // init the instance if first time called here
                }
            }
        }
        Log.d( "BravotraSDK", "dbg: ### inited SDK ###" );
    }

    /**
     * Constructor for the BravotraSDK class.
     * This constructor is private and only a static method inside this class can call it
     * This is done in order to prevent multiple instances that may conflict each other
     *
     * @param ctx    The application context string (or container context)
     */
    private BravotraSDK(Context ctx) {

        // Both factories only reach this constructor while instance is still null and they hold
        // the class lock. This guard keeps the single-instance rule for any other path into the
        // constructor.
        if (instance != null) {
            throw new RuntimeException("Use sharedInstance() method to get the single instance of this class.");
        }

        // init the static settings object:
        BravotraSettings.getInstance(ctx);

        // init the static networking object:
        Networking.sharedInstance(ctx);

        // send analytics info:
        MFXUtils.postAnalyticesInfo(ctx);

        // start the MFX service if it exists:
        MFXUtils.startBravoTraServiceIfExists(ctx, true);

        Log.e( "BravotraSDK", "dbg: ###" );
        Log.e( "BravotraSDK", "dbg: ### new instance SDK ###" );
        Log.e( "BravotraSDK", "dbg: ###" );

        // here we want to fetch all configuration objects, dynamic properties and whatever was not already loaded:
        MFXConfiguration.sharedInstance(ctx).makeSureConfigsAreLoaded(ctx, new MFXConfiguration.OnConfigCallback() {
            // The error and value arguments are not inspected, so the controller script is started
            // whether or not configuration loading reported an error. startControllerJS then polls
            // until a script is available.
            @Override
            public void onConfigResult(String error, String value) {
            	// once configuration is ready, we can start running the controller script:
                startControllerJS(ctx);
            }
        });
    }

    /**
     * This method indicates if the SDK instance was created (via init or sharedInstance)
     * and logs a reminder to developers when it was not
     *
     * @return  true if the SDK instance exists, false otherwise
     */
    public static boolean isInitialized() {
        // Each call that finds no instance writes the full log banner, so polling this method
        // before init repeats the message.
        if (instance == null) {
            // write a simple printItem to inform developers they should use a valid singleton instance first:
            Log.e("BravotraSDK", "######################################################");
            Log.e("BravotraSDK", "###                                                ###");
            Log.e("BravotraSDK", "### Looks like you did not initialize BravotraSDK    ###");
            Log.e("BravotraSDK", "###                                                ###");
            Log.e("BravotraSDK", "### Please add a call to 'BravotraSDK.init(context)' ###");
            Log.e("BravotraSDK", "### in your app 'Application' object, or at any    ###");
            Log.e("BravotraSDK", "### point in your app BEFORE starting to use the   ###");
            Log.e("BravotraSDK", "### Bravotra SDK                                     ###");
            Log.e("BravotraSDK", "###                                                ###");
            Log.e("BravotraSDK", "######################################################");
            // currently not initialized:
            return false;
        }
        return true;
    }

    /**
     * This method indicates if the SDK is initialized and its controller engine is fully loaded.
     *
     * @return true if ready, false otherwise
     */
    public static boolean isReady() {

        // verify the instance is initialized (non-null):
        if (!isInitialized()) {
            return false;
        }

        // verify the javascript engine is inited and ready for use:
        if (mControllerEngine == null) {
            return false;
        }

        // verify the controller engine is initialized and fully loaded:
        if (!mControllerEngine.isEngineReady()) {
            return false;
        }

        return true;
    }

    /**
     * This method set the gdpr flag, when true, you agree that Europen Union users can see personalized ads.
     * @param bConsented if true, you agree that Europen Union users can see personalized ads
     */
    public static void setGDPR(boolean bConsented) {
        // Before the engine exists, this value is not stored anywhere here and is silently
        // dropped. Consent has to be set again once isReady() returns true for it to take effect.
        if (mControllerEngine != null) {
            mControllerEngine.setGDPR(bConsented);
        }
    }

    /**
     * This method set the gdpr encoded consent string.
     * @param consentString encoded consent string.
     */
    public static void setGDPRConsentString(String consentString) {
        if (mControllerEngine != null) {
            mControllerEngine.setGDPRConsentString(consentString);
        }
    }

    /**
     * This method set the age to be used along with the ad request
     *
     * @param demoAge The age to be used
     */
    public static void setDemoAge(String demoAge) {
        // Like the other targeting setters, this does nothing until the controller engine exists,
        // so an early call is lost.
        if (mControllerEngine != null) {
            mControllerEngine.setDemoAge(demoAge);
        }
    }

    /**
     * This method set the gender to be used along with the ad request
     *
     * @param demoGender The gender to be used
     */
    public static void setDemoGender(String demoGender) {
        if (mControllerEngine != null) {
            mControllerEngine.setDemoGender(demoGender);
        }
    }

    /**
     * This method can be used to set any category/keyword/tag/etc. that you wish to pass to the ad server
     * along with each ad request
     *
     * @param demoKeywords Specify any keyword that you wish to this application to be associated with.
     */
    public static void setDemoKeywords(String demoKeywords) {
        if (mControllerEngine != null) {
            mControllerEngine.setDemoKeywords(demoKeywords);
        }
    }

    /**
     * This method receives the latitude part of a geographic location and passes it to the controller
     *
     * @param latitude  The latitude part of the geo coordinates to be submitted with ad requests
     *
     * @see #setLongitude(double)
     */
    public static void setLatitude(double latitude) {
        // Latitude and longitude are passed separately. Each one is dropped if the engine is not
        // yet created.
        if (mControllerEngine != null) {
            mControllerEngine.setLatitude(latitude);
        }
    }

    /**
     * This method receives the longitude part of a geographic location and passes it to the controller
     *
     * @param longitude The longitude part of the geo coordinates to be submitted with any ad request.
     *
     * @see #setLatitude(double)
     */
    public static void setLongitude(double longitude) {
        if (mControllerEngine != null) {
            mControllerEngine.setLongitude(longitude);
        }
    }

    /**
     * Call this method from your main activity's onPause method
     *
     * @param appCtx The application context
     */
    public static void onPause(Context appCtx) {
        // This is a no-op while the controller engine has not been created yet.
        if (mControllerEngine != null)
            mControllerEngine.onPause(appCtx);
    }

    /**
     * Call this method from your main activity's onResume method
     * It is always recommended to call it after onPause() was called
     *
     * @param appCtx The application context
     */
    public static void onResume(Context appCtx) {
        if (mControllerEngine != null)
            mControllerEngine.onResume(appCtx);
    }

    /**
     * Call this method from your main activity's onDestroy method
     *
     * @param appCtx The application context
     */
    public static void onDestroy(Context appCtx) {
        if (mControllerEngine != null)
            mControllerEngine.onDestroy(appCtx);
    }

    /**
     * Loads the controller script and starts the controller engine with it.
     * While no script content is available yet, it polls again shortly after.
     */
    private void startControllerJS(Context ctx) {

        mControllerJSScript = MFXConfiguration.sharedInstance(ctx).getControllerScript(ctx);

        // An empty script means the configuration has not delivered it yet, so this checks again
        // 100 ms later. The loop repeats until a non-empty script arrives, and no engine is
        // created in the meantime.
        if (mControllerJSScript.length() == 0 ) {

            // no script content yet, continue waiting:
            SetNextScriptPollingTrigger(ctx, 100);

            return;
        }

        // a controller.html file in the assets folder overrides the loaded script
        String debugControllerContent = MFXUtils.readFileContentFromAssetsFolder(ctx, "controller.html");
        if (debugControllerContent != null) {
            mControllerJSScript = debugControllerContent;
        }

        // If the engine cannot be initialized, the error is logged and the start is tried again
        // 100 ms later. Until then mControllerEngine keeps its previous value, so isReady() stays
        // false.
        try {

            // Any engine created here is stored in the static field, so every MFX object and
            // setter shares it. The onReady callback is empty; readiness is queried later through
            // isEngineReady() in isReady().
            mControllerEngine = ControllerEngine.sharedInstance(ctx, mControllerJSScript, new JavascriptEngine.OnReadyCallback() {
                @Override
                public void onReady(JavascriptEngine engine) {

                    // it is now safe to use the engine for processing requests
                }
            });
        } catch (JavascriptEngine.JavascriptEngineInitException e) {

            // we were not able to initialize the controller engine, try again:
            Log.e("BravotraSDK", "dbg: ### controller engine init failed", e);
            SetNextScriptPollingTrigger(ctx, 100);
        }

    }


    private void StopScriptPollingCounter() {

        if ( mScriptPollingCounter != null ){

            mScriptPollingCounter.cancel();

            mScriptPollingCounter = null;

        }

    }


    private void SetNextScriptPollingTrigger(final Context ctx, long msAfter ) {

        // Any pending timer is cancelled first, so at most one poll is waiting at a time and
        // repeated calls never start parallel retries.
        StopScriptPollingCounter();

        mScriptPollingContext = ctx;


        // The tick interval is a twentieth of the delay, for example 100 ms gives 5 ms ticks.
        // Delays under 20 ms divide to 0, and the interval is raised to 1 ms instead. Ticks do
        // nothing; only onFinish matters.
        long period = msAfter/20;
        if( period == 0 )
            period = 1;

        // The countdown fires onFinish once after msAfter milliseconds, which re-runs
        // startControllerJS with the same context.
        mScriptPollingCounter = new CountDownTimer(msAfter, period) {

            public void onTick(long millisUntilFinished) {
            }


            public void onFinish() {
                // The handle is cleared before startControllerJS runs, not after. That call may
                // schedule a new poll and store a new timer here, and clearing afterwards would
                // drop the only reference to that new timer.
                mScriptPollingCounter = null;

                startControllerJS(ctx);
            }


        };


        if( mScriptPollingCounter != null ){
            mScriptPollingCounter.start();
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Logs a crash report for a banner object
     *
     * @param code  The error code to display with the log
     */
    protected static void ReportBannerCrash(String code) {

        Log.e("BravotraSDK", "######################################################");
        Log.e("BravotraSDK", "### MFXBanner crashed: " + code);
        Log.e("BravotraSDK", "######################################################");

    }

    protected static void ReportInterstitialCrash(String code) {

        Log.e("BravotraSDK", "######################################################");
        Log.e("BravotraSDK", "### MFXInterstitial crashed: " + code);
        Log.e("BravotraSDK", "######################################################");

    }


    protected static void ReportNativeCrash(String code) {

        Log.e("BravotraSDK", "######################################################");
        Log.e("BravotraSDK", "### MFXNative crashed: " + code);
        Log.e("BravotraSDK", "######################################################");

    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This method should be used to create a valid banner object that can be used to load an ad
     *
     * @param ctx       The context that this banner should be running within
     * @param width     The desired ad width, this is not an ultimate value, but the chosen creative ad may differ 
     *                  or ignore this value. Look at creative description for more details about creative sizing.
     * @param height    The desired ad height, this is not an ultimate value, but the chosen creative ad may differ
     *                  or ignore this value. Look at creative description for more details about creative sizing.
     * @param listener  Set this object for callback notifying any important event that occurs with this object
     * @return          A valid MFXBanner object, or null if there is no connection or the SDK is not initialized
     */
    public static MFXBanner createBanner(Context ctx, int width, int height, String invh, MFXBannerListener listener) {

        // Connectivity is checked before initialization, so an offline, uninitialized app reports
        // "No internet connection". The listener receives a null banner because none was created,
        // and null is returned, so callers must null-check the result.
        if ( !MFXUtils.isConnected(ctx) ) {
            if ( listener != null ) {
                listener.onBannerLoadFailed(null, "No internet connection");
            }
            return null;
        }

        if ( !BravotraSDK.isInitialized() ) {
            if (listener != null) {
                listener.onBannerLoadFailed(null, "Bravotra SDK not initialized");
            }
            return null;
        }

        return new MFXBanner(ctx, width, height, invh, listener);
    }


    /**
     * This method should be called in order to start loading an ad for the given banner
     *
     * @param mAd The MFXBanner object that should be loaded with an ad.
     */
    public static void loadBanner(MFXBanner mAd) {

        // Every static wrapper below ignores a null ad, so calls on a failed create*() result are
        // harmless no-ops.
        if (mAd != null) {
            mAd.loadBanner();
        }

    }


    /**
     * This method adds the UI view of the given MFXBanner object to the target view that you supply
     *
     * @param mAd        The MFXBanner object to connect to its UI view
     * @param targetView The view that will serve as a container to the MFXBanner view
     */
    public static void addBannerViewTo(MFXBanner mAd, ViewGroup targetView) {

        if (mAd != null) {
            mAd.addBannerViewTo(targetView);
        }

    }


    /**
     * This method sets the callback listener for the given MFXBanner object
     *
     * @param mAd       The MFXBanner object to be set with a callback listener
     * @param listener  The listener that will be notified upon events of the MFXBanner with attached ad objects
     */
    public static void setBannerListener(MFXBanner mAd, MFXBannerListener listener) {

        if (mAd != null) {
            mAd.setBannerListener(listener);
        }

    }


    /**
     * The method set the desired refresh rate in seconds.
     * Minimum is 10 seconds, or 0 to stop auto refresh
     */
    public static void setBannerRefresh(MFXBanner mAd, int intervalInSeconds) {

        // The range rule is applied inside MFXBanner: 0 stops refresh, and other values below 10
        // are ignored.
        if (mAd != null) {
            mAd.setBannerRefresh(intervalInSeconds);
        }

    }


    /**
     * This method releases the given banner in the controller engine
     */
    public static void releaseBanner(MFXBanner mAd) {

        if (mAd != null) {
            mAd.releaseBanner();
        }

    }


    /**
     * Sets the floor price for the given banner
     *
     * @param floorPrice
     */
    public static void setBannerFloorPrice(MFXBanner mAd, float floorPrice) {

        if (mAd != null) {
            mAd.setBannerFloorPrice(floorPrice);
        }

    }


    /**
     * Sets the adapter name when using server side switch (empty for BravoTra server side switch)
     */
    public static void setBannerAdapterName(MFXBanner mAd, String adapterName) {

        if (mAd != null) {
            mAd.setBannerAdapterName(adapterName);
        }

    }





    ///////////////////
    ///////////////////
    //Interstitial APIs
    ///////////////////
    ///////////////////


    public static MFXInterstitial createInterstitial(Context ctx, String invh, MFXInterstitialListener listener) {

        // The checks and failure reports follow createBanner: connectivity first, then
        // initialization, with a null ad passed to the listener and returned.
        if ( !MFXUtils.isConnected(ctx) ) {
            if ( listener != null ) {
                listener.onInterstitialLoadFailed(null, "No internet connection");
            }
            return null;
        }

        if ( !BravotraSDK.isInitialized() ) {
            if (listener != null) {
                listener.onInterstitialLoadFailed(null, "Bravotra SDK not initialized");
            }
            return null;
        }

        return new MFXInterstitial(ctx, invh, listener);
    }

    public static void loadInterstitial(MFXInterstitial mAd) {

        if (mAd != null) {
            mAd.loadInterstitial();
        }

    }

    public static void showInterstitial(MFXInterstitial mAd) {

        if (mAd != null) {
            mAd.showInterstitial();
        }

    }



    public static void setInterstitialListener(MFXInterstitial mAd, MFXInterstitialListener listener) {

        if (mAd != null) {
            mAd.setInterstitialListener(listener);
        }

    }



    public static void releaseInterstitial(MFXInterstitial mAd) {

        if (mAd != null) {
            mAd.releaseInterstitial();
        }

    }


    /**
     * Sets the floor price for the given interstitial
     *
     * @param floorPrice
     */
    public static void setInterstitialFloorPrice(MFXInterstitial mAd, float floorPrice) {

        if (mAd != null) {
            mAd.setInterstitialFloorPrice(floorPrice);
        }

    }


    /**
     * Sets the adapter name when using server side switch (empty for BravoTra server side switch)
     */
    public static void setInterstitialAdapterName(MFXInterstitial mAd, String adapterName) {

        if (mAd != null) {
            mAd.setInterstitialAdapterName(adapterName);
        }

    }



    ///////////////////
    ///////////////////
    //Native APIs
    ///////////////////
    ///////////////////


    public static MFXNative createNative(Context ctx, String invh, MFXNativeListener listener) {

        // The checks and failure reports follow createBanner: connectivity first, then
        // initialization, with a null ad passed to the listener and returned.
        if ( !MFXUtils.isConnected(ctx) ) {
            if ( listener != null ) {
                listener.onNativeLoadFailed(null, "No internet connection");
            }
            return null;
        }

        if ( !BravotraSDK.isInitialized() ) {
            if (listener != null) {
                listener.onNativeLoadFailed(null, "Bravotra SDK not initialized");
            }
            return null;
        }

        return new MFXNative(ctx, invh, listener);
    }

    public static void loadNative(MFXNative mAd) {

        if (mAd != null) {
            mAd.loadNative();
        }

    }

    public static void loadNativeImages(MFXNative mAd) {

        if (mAd != null) {
            mAd.loadImages();
        }

    }

    public static void registerNativeForInteraction(Context c, MFXNative mAd, View layout) {

        if (mAd != null) {
            mAd.registerNativeForInteraction(c, layout);
        }

    }


    public static void setNativeListener(MFXNative mAd, MFXNativeListener listener) {

        if (mAd != null) {
            mAd.setNativeListener(listener);
        }

    }

    public static void callToActionClicked(MFXNative mAd) {

        if (mAd != null) {
            mAd.callToActionClicked();
        }

    }

    /**
     * Returns null for a null ad. A null result therefore does not tell whether the ad or its link
     * was missing.
     */
    public static String getNativeLink(MFXNative mAd) {

        if (mAd != null) {
            return mAd.getLink();
        }
        return null;
    }

    /**
     * Returns null for a null ad, the same as when the inner object has no texts.
     */
    public static Map<String, String> getNativeTexts(MFXNative mAd) {

        if (mAd != null) {
            return mAd.getTexts();
        }
        return null;
    }

    public static Map<String, String> getNativeImageUrls(MFXNative mAd) {

        if (mAd != null) {
            return mAd.getImageUrls();
        }
        return null;
    }

    /**
     * Returns null for a null ad. Bitmaps are typically only filled after loadNativeImages and
     * onNativeImagesReady.
     */
    public static Map<String, Bitmap> getNativeImageBitmaps(MFXNative mAd) {

        if (mAd != null) {
            return mAd.getImageBitmaps();
        }
        return null;
    }

    public static void setNativeAdContext(MFXNative mAd, MFXNative.NativeAdContext context) {

        if (mAd != null) {
            mAd.setNativeAdContext(context);
        }

    }

    public static void setNativeAdPlacementType(MFXNative mAd, MFXNative.NativeAdPlacementType type) {

        if (mAd != null) {
            mAd.setNativeAdPlacementType(type);
        }

    }

    public static void setNativeAdIconImage(MFXNative mAd, boolean bRequired, int size) {

        if (mAd != null) {
            mAd.setNativeAdIconImage(bRequired, size);
        }

    }

    public static void setNativeAdMainImage(MFXNative mAd, boolean bRequired, int width, int height) {

        if (mAd != null) {
            mAd.setNativeAdMainImage(bRequired, width, height);
        }

    }

    public static void setNativeAdTitle(MFXNative mAd, boolean bRequired, int length) {

        if (mAd != null) {
            mAd.setNativeAdTitle(bRequired, length);
        }

    }

    public static void setNativeAdDesc(MFXNative mAd, boolean bRequired, int length) {

        if (mAd != null) {
            mAd.setNativeAdDesc(bRequired, length);
        }

    }

    public static void releaseNative(MFXNative mAd) {

        if (mAd != null) {
            mAd.releaseNative();
        }

    }


    /**
     * Sets the floor price for the given native ad
     *
     * @param floorPrice
     */
    public static void setNativeFloorPrice(MFXNative mAd, float floorPrice) {

        if (mAd != null) {
            mAd.setNativeFloorPrice(floorPrice);
        }

    }


    /**
     * Sets the adapter name when using server side switch (empty for BravoTra server side switch)
     */
    public static void setNativeAdapterName(MFXNative mAd, String adapterName) {

        if (mAd != null) {
            mAd.setNativeAdapterName(adapterName);
        }

    }


    ///////////////////
    ///////////////////
    //MFX classes
    ///////////////////
    ///////////////////


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// MFXBanner listener (callback) API /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This interface contains the callback interface for any MFXBanner object
     *
     * All the methods of this interface should be implemented based on business needs of the application
     */
    public static interface MFXBannerListener {

        void onBannerLoadFailed(BravotraSDK.MFXBanner banner, String code);
        void onBannerLoaded(BravotraSDK.MFXBanner banner);
        void onBannerShown(BravotraSDK.MFXBanner banner);
        void onBannerClosed(BravotraSDK.MFXBanner banner);
        void onBannerFinished(BravotraSDK.MFXBanner banner);
        void onBannerClicked(BravotraSDK.MFXBanner mAd, String url);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// MFXBanner main public APIs /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static class MFXBanner {

        private BravotraSDK.MFXBanner mBanner;
        private BannerInner mBannerInner;
        private MFXBannerListener mBannerListener;

        /**
         * Instance field initializers run before this body, so mBannerInnerListener is already set
         * here even though it is declared further down. A null listener gives the inner banner no
         * listener at all, not a forwarding one.
         */
        public MFXBanner(Context context, int width, int height, String invh, MFXBannerListener listener) {
            mBanner = this;
            mBannerListener = listener;
            if(listener == null) {
                mBannerInner = new BannerInner(context, width, height, invh, null);
            }
            else {
                mBannerInner = new BannerInner(context, width, height, invh, mBannerInnerListener);
            }
        }


        private void loadBanner() {
            if (mBannerInner != null) {
                mBannerInner.load();
            }
        }


        private void addBannerViewTo(ViewGroup targetView) {
            if (mBannerInner != null) {
                mBannerInner.addBannerViewTo(targetView);
            }
        }


        /**
         * The outer listener is swapped together with the inner one. Passing null detaches
         * forwarding completely, and any other value re-attaches the shared forwarding listener.
         */
        private void setBannerListener(MFXBannerListener listener) {
            if (mBannerInner != null) {
                mBannerListener = listener;
                if(listener == null) {
                    mBannerInner.setListener(null);
                }
                else {
                    mBannerInner.setListener(mBannerInnerListener);
                }
            }
        }


        /**
         * The method set the desired refresh rate in seconds.
         * Minimum is 10 seconds, or 0 to stop auto refresh
         */
        private void setBannerRefresh(int intervalInSeconds) {

            // 0 disables auto refresh and is passed through. Any other value below 10, including
            // negatives, returns silently and leaves the previous rate in place: 5 is ignored,
            // while 10 and 30 are applied.
            if (mBannerInner != null) {

                // unless it's a disable option, make sure it's within boundaries:
                if (intervalInSeconds != 0 && intervalInSeconds < 10)
                    return;

                mBannerInner.setAppRefreshRate(intervalInSeconds);
            }

        }

        private void releaseBanner() {

            // A release needs the controller engine. Before the engine exists this does nothing,
            // and the ad stays registered with nothing to release it later.
            if (mBannerInner != null && BravotraSDK.mControllerEngine != null) {

                BravotraSDK.mControllerEngine.releaseBanner(mBannerInner.getGuid());
            }
        }


        private void setBannerFloorPrice(float floorPrice) {

            if (mBannerInner != null) {
                mBannerInner.setBannerFloorPrice(floorPrice);
            }

        }


        private void setBannerAdapterName(String adapterName) {

            if (mBannerInner != null) {
                mBannerInner.setBannerAdapterName(adapterName);
            }

        }



        /**
         * Every inner event is forwarded with the outer MFXBanner (mBanner), not the inner object.
         * The outer listener is read at event time, so a later setBannerListener takes effect for
         * later events.
         */
        private  BannerInner.BannerInnerListener mBannerInnerListener = new BannerInner.BannerInnerListener() {
            @Override
            public void onBannerLoadFailed(BannerInner banner, String code) {
                if(mBannerListener != null) {
                    mBannerListener.onBannerLoadFailed(mBanner, code);
                }
            }

            @Override
            public void onBannerLoaded(BannerInner banner) {
                if(mBannerListener != null) {
                    mBannerListener.onBannerLoaded(mBanner);
                }
            }

            @Override
            public void onBannerShown(BannerInner banner) {
                if(mBannerListener != null) {
                    mBannerListener.onBannerShown(mBanner);
                }
            }

            @Override
            public void onBannerClosed(BannerInner banner) {
                if(mBannerListener != null) {
                    mBannerListener.onBannerClosed(mBanner);
                }
            }

            @Override
            public void onBannerFinished(BannerInner banner) {
                if(mBannerListener != null) {
                    mBannerListener.onBannerFinished(mBanner);
                }
            }

            @Override
            public void onBannerClicked(BannerInner banner, String url) {
                if(mBannerListener != null) {
                    mBannerListener.onBannerClicked(mBanner, url);
                }
            }
        };



    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// MFXInterstitial listener (callback) API /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This interface contains the callback interface for any MFXInterstitial object
     */
    public static interface MFXInterstitialListener {

        void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial interstitial, String code);
        void onInterstitialLoaded(BravotraSDK.MFXInterstitial interstitial);
        void onInterstitialShown(BravotraSDK.MFXInterstitial interstitial);
        void onInterstitialClosed(BravotraSDK.MFXInterstitial interstitial);
        void onInterstitialFinished(BravotraSDK.MFXInterstitial interstitial);
        void onInterstitialClicked(BravotraSDK.MFXInterstitial interstitial, String url);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// MFXInterstitial main public APIs /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static class MFXInterstitial {

        private BravotraSDK.MFXInterstitial mInterstitial;
        private InterstitialInner mInterstitialInner;
        private MFXInterstitialListener mInterstitialListener;

        /**
         * Field initializers run before this body, so mInterstitialInnerListener is already set
         * here. A null listener leaves the inner interstitial without any listener.
         */
        public MFXInterstitial(Context context, String hash, MFXInterstitialListener listener) {
            mInterstitial = this;
            mInterstitialListener = listener;
            if(listener == null) {
                mInterstitialInner = new InterstitialInner(context, hash, null);
            }
            else {
                mInterstitialInner = new InterstitialInner(context, hash, mInterstitialInnerListener);
            }
        }


        private void loadInterstitial() {
            if (mInterstitialInner != null) {
                mInterstitialInner.load();
            }
        }


        private void showInterstitial() {
            if (mInterstitialInner != null) {
                mInterstitialInner.show();
            }
        }


        /**
         * Passing null detaches the inner listener. Any other listener re-attaches the single
         * forwarding object that reads mInterstitialListener at event time.
         */
        private void setInterstitialListener(MFXInterstitialListener listener) {
            if (mInterstitialInner != null) {
                mInterstitialListener = listener;
                if(listener == null) {
                    mInterstitialInner.setListener(null);
                }
                else {
                    mInterstitialInner.setListener(mInterstitialInnerListener);
                }
            }
        }

        /**
         * This does nothing until the controller engine exists.
         */
        private void releaseInterstitial() {

            if (mInterstitialInner != null && BravotraSDK.mControllerEngine != null) {

                BravotraSDK.mControllerEngine.releaseInterstitial(mInterstitialInner.getGuid());
            }
        }


        private void setInterstitialFloorPrice(float floorPrice) {

            if (mInterstitialInner != null) {
                mInterstitialInner.setInterstitialFloorPrice(floorPrice);
            }

        }


        private void setInterstitialAdapterName(String adapterName) {

            if (mInterstitialInner != null) {
                mInterstitialInner.setInterstitialAdapterName(adapterName);
            }

        }


        /**
         * Events are forwarded with the outer MFXInterstitial so callers never see
         * InterstitialInner.
         */
        private  InterstitialInner.InterstitialInnerListener mInterstitialInnerListener = new InterstitialInner.InterstitialInnerListener() {
            @Override
            public void onInterstitialLoaded(InterstitialInner interstitial) {
                if(mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(mInterstitial);
                }
            }

            @Override
            public void onInterstitialLoadFailed(InterstitialInner interstitial, String code) {
                if(mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoadFailed(mInterstitial, code);
                }
            }

            @Override
            public void onInterstitialClosed(InterstitialInner interstitial) {
                if(mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialClosed(mInterstitial);
                }
            }

            @Override
            public void onInterstitialClicked(InterstitialInner interstitial, String url) {
                if(mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialClicked(mInterstitial, url);
                }
            }

            @Override
            public void onInterstitialShown(InterstitialInner interstitial) {
                if(mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialShown(mInterstitial);
                }
            }

            @Override
            public void onInterstitialFinished(InterstitialInner interstitial) {
                if(mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFinished(mInterstitial);
                }
            }
        };

    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// MFXNative listener (callback) API /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This interface contains the callback interface for any MFXNative object
     */
    public static interface MFXNativeListener {

        void onNativeLoaded(BravotraSDK.MFXNative nativeAd);
        void onNativeImagesReady(BravotraSDK.MFXNative nativeAd);
        void onNativeLoadFailed(BravotraSDK.MFXNative nativeAd, String code);
        void onNativeClicked(BravotraSDK.MFXNative nativeAd);

    }


    /**
     * MFXNative main public APIs
     */
    public static class MFXNative {


        public static enum NativeAdContext {

            CONTENT, SOCIAL, PRODUCT
        }

        public static enum NativeAdPlacementType {

            IN_FEED, ATOMIC, OUTSIDE, RECOMMENDATION
        }

        /**
         * This is a plain holder for a tracker type and its URL, with no validation on either
         * field.
         */
        public static class Tracker {
            private String type;
            private String url;

            public Tracker(String type, String url) {
                this.type = type;
                this.url = url;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }


        private BravotraSDK.MFXNative mNative;
        private NativeInner mNativeInner;
        private MFXNativeListener mNativeListener;

        /**
         * Unlike the banner and interstitial, the inner object is created without a listener, and
         * the hash is set before the listener. setNativeListener then attaches one. This works
         * because field initializers have already assigned mNativeInnerListener before this body
         * runs.
         */
        public MFXNative(Context context, String invh, MFXNativeListener listener) {
            mNative = this;
            mNativeInner = new NativeInner(context);
            if (mNativeInner != null) {
                mNativeInner.setInvh(invh);
                setNativeListener(listener);
            }
        }


        private void loadNative() {
            if (mNativeInner != null) {
                mNativeInner.load();
            }
        }


        private void loadImages() {
            if (mNativeInner != null) {
                mNativeInner.loadImages();
            }
        }

        private void registerNativeForInteraction(Context c, View layout) {
            if (mNativeInner != null) {
                mNativeInner.registerViewForInteraction(c, layout);
            }
        }


        /**
         * A null listener detaches the inner listener. Otherwise the forwarding listener is
         * attached, and it reads mNativeListener at event time.
         */
        private void setNativeListener(MFXNativeListener listener) {
            if (mNativeInner != null) {
                mNativeListener = listener;
                if(listener == null) {
                    mNativeInner.setListener(null);
                }
                else {
                    mNativeInner.setListener(mNativeInnerListener);
                }
            }
        }


        private void callToActionClicked() {

            if (mNativeInner != null) {
                mNativeInner.callToActionClicked();
            }

        }


        private String getLink() {
            if (mNativeInner != null) {
                return mNativeInner.getLink();
            }
            return null;
        }

        private Map<String, String> getTexts() {
            if (mNativeInner != null) {
                return mNativeInner.getTexts();
            }
            return null;
        }

        private Map<String, String> getImageUrls() {
            if (mNativeInner != null) {
                return mNativeInner.getImageUrls();
            }
            return null;
        }

        private Map<String, Bitmap> getImageBitmaps() {
            if (mNativeInner != null) {
                return mNativeInner.getImageBitmaps();
            }
            return null;
        }

        private void setNativeAdContext(NativeAdContext context) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdContext(context);
            }
        }

        private void setNativeAdPlacementType(NativeAdPlacementType type) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdPlacementType(type);
            }
        }

        private void setNativeAdIconImage(boolean bRequired, int size) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdIconImage(bRequired, size);
            }
        }

        private void setNativeAdMainImage(boolean bRequired, int width, int height) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdMainImage(bRequired, width, height);
            }
        }

        private void setNativeAdTitle(boolean bRequired, int length) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdTitle(bRequired, length);
            }
        }

        private void setNativeAdDesc(boolean bRequired, int length) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdDesc(bRequired, length);
            }
        }


        /**
         * This does nothing until the controller engine exists.
         */
        private void releaseNative() {

            if (mNativeInner != null && BravotraSDK.mControllerEngine != null) {

                BravotraSDK.mControllerEngine.releaseNative(mNativeInner.getGuid());
            }
        }


        private void setNativeFloorPrice(float floorPrice) {

            if (mNativeInner != null) {
                mNativeInner.setNativeFloorPrice(floorPrice);
            }

        }


        private void setNativeAdapterName(String adapterName) {

            if (mNativeInner != null) {
                mNativeInner.setNativeAdapterName(adapterName);
            }

        }


        /**
         * The text and image maps that come with inner events are not forwarded. Callers read them
         * through getTexts(), getImageUrls() and getImageBitmaps().
         */
        private NativeInner.NativeInnerListener mNativeInnerListener = new NativeInner.NativeInnerListener() {

            @Override
            public void onNativeLoaded(NativeInner aNative, Map<String, String> textItems) {
                if(mNativeListener != null) {
                    mNativeListener.onNativeLoaded(mNative);
                }
            }
            @Override
            public void onNativeImagesReady(NativeInner aNative, Map<String, String> textItems, Map<String, Bitmap> imageItems) {
                if(mNativeListener != null) {
                    mNativeListener.onNativeImagesReady(mNative);
                }
            }

            @Override
            public void onNativeLoadFailed(NativeInner aNative, String code) {
                if(mNativeListener != null) {
                    mNativeListener.onNativeLoadFailed(mNative, code);
                }
            }

            @Override
            public void onNativeClicked(NativeInner aNative) {
                if(mNativeListener != null) {
                    mNativeListener.onNativeClicked(mNative);
                }
            }

        };

    }

}
