/*
 * Loads an interstitial ad through the controller engine and shows it in a separate activity. When
 * the SDK is initialized, the constructor sets up an analytics session, a random guid, a
 * main-thread Handler and an internal listener, and registers the instance with the controller
 * map. load() checks its preconditions and registers the internal listener with
 * InterstitialCommunication. It then polls once a second until the controller is ready, fills the
 * shared MFXStorage parameters and asks the controller to load. setTagHTML takes a JSON response,
 * builds an Intent carrying the ad data and starts the activity on the main thread; onDestroy
 * stops any pending polling and unregisters.
 */
package com.bravotra.android.Ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.moat.MoatManagerInterstitial;
import com.bravotra.android.core.utils.LayoutUtils;
import com.bravotra.android.core.utils.BravoTraRunnable;
import com.bravotra.android.core.utils.SizeUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real interstitial - worker class.
 * loads the ad through the SDK controller and starts the interstitial activity.
 */

public class InterstitialInner {
    /************************************ PUBLIC INTERFACES ***************************************/
    public interface InterstitialInnerListener {
        void onInterstitialLoaded(InterstitialInner interstitial);  // own listener pattern, can be used to report success
        /**
         * Called here with a null interstitial when load() fails early (no connection, SDK not
         * initialized), and with this instance from reportError.
         */
        void onInterstitialLoadFailed(InterstitialInner interstitial, String error);  // own listener pattern, can be used to report fail

        /**
         * Forwarded from the internal listener's onClosed; the other events below are forwarded
         * the same way.
         */
        void onInterstitialClosed(InterstitialInner interstitial);
        void onInterstitialClicked(InterstitialInner interstitial, String pixel_url);

        void onInterstitialShown(InterstitialInner interstitial);  // View is in front :-) for the first time. used for logging etc.
        void onInterstitialFinished(InterstitialInner interstitial);
    }
    /************************************ PUBLIC INTERFACES ***************************************/

    /************************************ INTERNAL INTERFACES ***************************************/
    public interface InternalListener {
        /**
         * The constructor's implementation only logs the error; it is not passed on to the public
         * listener.
         */
        void onError(String error);
        void onClosed();
        void onClicked(String pixel_url);

        void onShown();
        void onFinished();
    }
    /************************************ INTERNAL INTERFACES ***************************************/

    // used with the activity start
    static final String AD_TYPE = "adType";
    static final String AD_RESPONSE ="adResp";
    static final String AD_WIDTH = "adWidth";
    static final String AD_HEIGHT = "adHeight";
    static final String ORIENTATION = "orientation";
	/**
	 * These keys carry the inventory hash, this instance's random guid and the controller callback
	 * id to the activity.
	 */
	static final String AD_INVH = "invh";
	static final String AD_GUID = "guid";
	/**
	 * Used both as the JSON key read from the ad response and as the extra key, where it is sent
	 * as the int 1 or 0.
	 */
	static final String MOAT_SUPPORTED = "moat";
	static final String AD_CB_ID = "adCbId";
	/**
	 * No-op listener that stands in when no listener or a null one is given, so event forwarding
	 * needs no null checks.
	 */
	private InterstitialInnerListener emptyListener = new InterstitialInnerListener () {
		public void onInterstitialLoaded(InterstitialInner interstitial) { }
		public void onInterstitialLoadFailed(InterstitialInner interstitial, String error) { }
		public void onInterstitialClosed(InterstitialInner interstitial) { }
		public void onInterstitialClicked(InterstitialInner interstitial, String pixel_url) { }

		public void onInterstitialShown(InterstitialInner interstitial) { }
		public void onInterstitialFinished(InterstitialInner interstitial) { }
	};

    /**
     * Extra key carrying mAdapterName to the activity.
     */
    static final String AD_ADAPTER = "adapterName";
	/**
	 * Stays null if the constructor returned early because the SDK was not initialized; otherwise
	 * it holds emptyListener or the caller's listener.
	 */
	private InterstitialInnerListener mInterstitialListaner;  // used to call the class that new me with the fetched ad

    /************************************************************** used internally by the SDK Controller *************************************************************/
    /** Communication Api with the Engine **/
	private String mGuid;
	private String mInvh;
	private int mWidth;
    private int mHeight;
    private String mType;
    private String mHtml;
    /**
     * Parsed from the response by MFXUtils.getCPM in setTagHTML; null until a response arrives.
     */
    private Double mCPM;

    /** internal critical members **/
    private Context mContext;

    /** SDK Controller engine Communication Api **/
    private InternalListener internal_listener;
    /**
     * Built in setTagHTML only when the response has an "ad" key; renderAd does nothing while it
     * is null.
     */
    private Intent interstitialActivityIntent;

    /************************************************************** used internally by the SDK Controller *************************************************************/

    private Handler mainHandler;
    /**
     * Starts at -1.0 until setInterstitialFloorPrice stores a value.
     */
    private float mFloorPrice = -1.0f;
    /**
     * Read by ReallyLoad for MFXStorage and by setTagHTML for the Intent.
     */
    private String mAdapterName = "core";
    /**
     * Set by loadWithSize so ReallyLoad keeps the caller's dimensions; once set it stays true for
     * every later load().
     */
    boolean manualSize = false;

    /**
     * Requires a full construction, since mainHandler is null if the SDK was not initialized.
     * Posts made by setTagHTML and renderAd use their own Handler objects and are not cancelled
     * here.
     */
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null); // stops a load still waiting for the controller
        InterstitialCommunication.getInstance().unregisterInternalListener();
        ControllerEngine.getInstance().callNewInterstitialDeallocated(this);
    }

    /**
     * Without an initialized SDK this returns before any field is set, leaving mContext,
     * mainHandler and the listener null.
     */
    public InterstitialInner (Context context, String inventoryHash) {
        super();
	    if (!BravotraSDK.isInitialized()) {
		    return;
	    }

	    mContext = context;
	    mAdapterName = "core";

	    // The analytics session is started before the first event log below is added.
	    ReportsQueueManager.getInstance().initAnalyticsSession(context, inventoryHash, "interstitial");
	    BravoTraReport.register(context);

        ReportsQueueManager.getInstance().addEventLog("Interstitial constructor","interstitial", ReportsQueueManager.getLineNumber());

        /**
         * mandatory fields
         */
        mCPM = null;
		mInvh = inventoryHash;
	    mGuid = UUID.randomUUID().toString();
	    // mGuid is assigned just before, so the instance carries its guid when it enters the
	    // controller's map.
	    ControllerEngine.addInterstitialToMap(this);
        mType = null; // will be received with the ad

        /**
         * internal communication fields
         */
        // Bound to the main looper, so the polling in loadWhenReady always runs on the UI thread.
        mainHandler = new Handler(context.getMainLooper());
        mInterstitialListaner = emptyListener;

        /**
         * just creating the internal listener
         */
        internal_listener = new InternalListener() {
            @Override
            public void onError(String error) {
	            Log.d ("BravotraSDK", "error: "+error);
            }
            @Override
            public void onClosed() {
                mInterstitialListaner.onInterstitialClosed(InterstitialInner.this);
            }
            @Override
            public void onClicked(String pixel_url) {
                mInterstitialListaner.onInterstitialClicked(InterstitialInner.this, pixel_url);
            }
            @Override
            public void onShown() {
                mInterstitialListaner.onInterstitialShown(InterstitialInner.this);
            }
            @Override
            public void onFinished() {
                mInterstitialListaner.onInterstitialFinished(InterstitialInner.this);
            }
        };

        BravotraSettings.getInstance(context);
    }

    /**
     * Constructor, must receive a listener.
     * @param context
     * @param inventoryHash
     * @param listener
     */
    public InterstitialInner (Context context, String inventoryHash, InterstitialInnerListener listener) {
        // If the delegated constructor returned early, the listener is left unset as well.
        this (context, inventoryHash);
        if (!BravotraSDK.isInitialized()) {
            return;
        }
        setListener(listener);
    }

    /**
     * Fixes the size for this and every later load, since manualSize is never reset.
     */
    public void loadWithSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        manualSize = true;

        load();
    }

	/**
	 * Checks run in order: connectivity, SDK initialization, then listener present. The first two
	 * report with a null interstitial; the third fails only after an early constructor return and
	 * returns silently.
	 */
	public void load(){
        if (!MFXUtils.isConnected(mContext)) {
            if (mInterstitialListaner != null) {
                mInterstitialListaner.onInterstitialLoadFailed(null, "No internet connection");
            }
            return;
        }

        if (!BravotraSDK.isInitialized()) {
            if (mInterstitialListaner != null)
                mInterstitialListaner.onInterstitialLoadFailed(null, "Bravotra SDK not initialized");
            return;
        }

        if (mInterstitialListaner == null)
            return;

	    /**
	     * register for messages from activities or other SDK part.
	     */
        InterstitialCommunication.getInstance().registerInternalListener(internal_listener);

	    /**
	     * continue with the async steps...
	     */
        loadWhenReady();
    }

	// polls every second until the controller is ready, then loads
	private void loadWhenReady() {
		// When the controller is not ready, a retry is posted after 1000 ms. The retry loads or
		// calls this method again, which checks once more before posting the next delay. There is
		// no retry limit; only onDestroy's removeCallbacksAndMessages stops the loop.
		if (ControllerEngine.controllerReady())
			ReallyLoad();
		else {
			mainHandler.postDelayed(new BravoTraRunnable(mContext) {
				@Override
				public void bravoTraRun() {
					if (ControllerEngine.controllerReady())
						ReallyLoad();
					else
						loadWhenReady();
				}
			}, 1000);
		}
	}

	/**
	 * Size must be final before setInterstitialParams reads it. The storage parameters are then
	 * filled (basic, interstitial, location, GDPR) before the controller is asked to load.
	 */
	private void ReallyLoad() {
		// A null or empty hash goes to onInterstitialLoadFailed with this instance, and nothing is
		// sent to the controller.
		if(mInvh == null || mInvh.isEmpty()) {
			reportError("No inventory hash set");
			return;
		}

        if (!manualSize) {
            calculateSize();
        }

        MFXStorage.sharedInstance(mContext).setBasicParams(mContext, mAdapterName);
	    MFXStorage.sharedInstance(mContext).setInterstitialParams(mWidth, mHeight, mInvh);

        /**
         * location and GDPR
         */
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        MFXStorage.sharedInstance(mContext).setGDPRParams(mContext);

        // The public listener is passed along so the controller can report load success or failure
        // to it.
        ControllerEngine.getInstance().callInterstitialLoad(mContext, this, mInterstitialListaner);
	}

    /**
     * Set only through setAdResponse; show() refuses to run while it is null or empty.
     */
    private String mAdResponse = null;

    /**
     * asks the controller to show the loaded interstitial.
     * requires an ad response set by a previous successful load.
     */
    public void show() {
        // The listener is null only after an early constructor return, hence the not-initialized
        // message.
        if (mInterstitialListaner == null) {
            Log.e("BravotraSDK", "Bravotra SDK not initialized");
            return;
        }

        // Both null and "" count as no response; the error goes through reportError, so it reaches
        // onInterstitialLoadFailed.
        if (mAdResponse == null ||
            mAdResponse.length() == 0) {
            reportError("please call show() only after onInterstitialLoaded");
            return;
        }

        ReportsQueueManager.getInstance().addEventLog("show", "interstitial", ReportsQueueManager.getLineNumber());

        ControllerEngine.getInstance().callShowInterstitial(mContext, this, mAdResponse, mInterstitialListaner);
    }

    public void onPause(Context context) {
    }

    public void onResume(Context context) {
    }

	/**
	 * Analytics flags are updated before parsing. A response without an "ad" key does nothing
	 * further and invokes no controller callback. Only a JSONException, from malformed JSON or a
	 * missing "type", sends an error to callControllerCallback.
	 */
	public void setTagHTML(String guid, String html, String adResponse,  final String cb_id) {
        Log.e("BravotraSDK", "dbg: ### ==> Interstitial got setTagHTML cb_id="+cb_id);

        try{
            /**
	         * set analytics flag according to server response
	         */
	        ReportsQueueManager.getInstance().updateFlags(adResponse);

            // init
            JSONObject res = new JSONObject(adResponse);
            String ad = null;
	        String moat = null;
	        mCPM = MFXUtils.getCPM(res);

            if(res.has("ad")){
                Object ad_entry = res.get("ad");

	            ad = ad_entry.toString();

                // getString throws when "type" is absent, which lands in the catch block below.
                mType = res.getString("type");
	            // A missing key defaults to "0"; only the exact string "1" enables Moat below.
	            if(res.has(MOAT_SUPPORTED))
	            	moat = res.getString(MOAT_SUPPORTED);
	            else
	            	moat = "0";

                mHtml = html;
                ReportsQueueManager.getInstance().addEventLog("onBravoTraAdLoaded", "interstitial", ReportsQueueManager.getLineNumber());
                interstitialActivityIntent = new Intent();
                // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
                // that is not an Activity.
                interstitialActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The activity is named by a string, so renaming that class breaks the launch
                // without a compile error.
                interstitialActivityIntent.setClassName(mContext.getPackageName(), "com.bravotra.android.Ads.InterstitialActivity");
                interstitialActivityIntent.putExtra(AD_TYPE, mType);
                interstitialActivityIntent.putExtra(AD_RESPONSE, adResponse);
                interstitialActivityIntent.putExtra(AD_WIDTH, mWidth);
                interstitialActivityIntent.putExtra(AD_HEIGHT, mHeight);
                interstitialActivityIntent.putExtra(AD_INVH, mInvh);
                interstitialActivityIntent.putExtra(AD_GUID, mGuid);
                interstitialActivityIntent.putExtra(AD_CB_ID, cb_id);
                // Records the orientation at the moment the response is handled, not when the
                // activity opens.
                interstitialActivityIntent.putExtra(ORIENTATION, mContext.getResources().getConfiguration().orientation);
	            if(moat!=null && moat.equals("1")){
	            	interstitialActivityIntent.putExtra(MOAT_SUPPORTED, 1);
		            // Moat analytics is started here, before the activity is launched.
		            MoatManagerInterstitial.StartMoatAnalytics(mContext);
	            }
	            else{
	            	interstitialActivityIntent.putExtra(MOAT_SUPPORTED, 0);
	            }
		        interstitialActivityIntent.putExtra(AD_ADAPTER, mAdapterName);

	            // A fresh local Handler shadows the field, so onDestroy does not cancel this
	            // launch.
	            Handler mainHandler = new Handler(mContext.getMainLooper());
	            mainHandler.post(
			            new Runnable() {
				            @Override
				            public void run() {
                                mContext.startActivity(interstitialActivityIntent);
				            }
			            }
	            );
            }
        } catch (JSONException e) {
            // Fallback used when the exception carries no localized message.
            String error = "Unknown Error";
            if (e != null && e.getLocalizedMessage() != null)
                error = e.getLocalizedMessage();

            Log.e("BravotraSDK", "dbg: ### <== Interstitial calls callCallback for setHTML ###");
            // The error goes to the controller callback identified by cb_id, not to the public
            // listener.
            ControllerEngine.getInstance().callControllerCallback(cb_id, error, null);
        }
    }

    /**
     * Starts the activity again with the Intent last built by setTagHTML, reusing the same extras.
     */
    public void renderAd(final String cb_id) {
        if (interstitialActivityIntent != null) {
            Handler mainHandler = new Handler(mContext.getMainLooper());
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            mContext.startActivity(interstitialActivityIntent);
                        }
                    }
            );
        }
    }

    public void setInterstitialFloorPrice (float floorPrice) {
	    this.mFloorPrice = floorPrice;
    };

 	public float getInterstitialFloorPrice () {
	    return this.mFloorPrice;
    };

	/**
	 * Takes effect at the next ReallyLoad and setTagHTML, which read mAdapterName then.
	 */
	public void setInterstitialAdapterName (String adapterName) {
	    this.mAdapterName = adapterName;
    };

    public void setAdResponse(String adResponse) {
	    mAdResponse = adResponse;
    }

    public String getGuid(){
        return mGuid;
    }

	public String getInvh(){
		return mInvh;
	}

    public int getAdWidth(){
        return mWidth;
    }

    public int getAdHeight(){
        return mHeight;
    }

    public InterstitialInnerListener getListener(){
        return mInterstitialListaner;
    }

    /**
     * A null argument is replaced by emptyListener, so after a full construction the field is
     * never null.
     */
    public void setListener(InterstitialInnerListener interstitialListener) {
	    if (interstitialListener != null)
            mInterstitialListaner = interstitialListener;
	    else
            mInterstitialListaner = emptyListener;
    }

    /**
     * Hands out the HTML once: the field is cleared, so a second call returns null until
     * setTagHTML stores new HTML.
     */
    public String getHtml(){
        String res = mHtml;
        mHtml = null;
        return res;
    }

    /**
     * Uses onInterstitialLoadFailed with this instance even for errors raised by show().
     */
    public void reportError(String err) {
        if(mInterstitialListaner != null) {
            mInterstitialListaner.onInterstitialLoadFailed(this, err);
        }
        Log.e("BravotraSDK", "Error getting interstitial: "+err); // debug info
    }

    /**
     * picks the supported size nearest to the screen size, falling back to 320x480
     */
    private void calculateSize() {
        // Defaults are set first so they remain if the screen lookup or the size mapping throws.
        mWidth = 320;
        mHeight = 480;

        try {
	        Point size = LayoutUtils.getScreenSize(mContext);
	        size = SizeUtils.getNearestSupported(size, true);
	        mWidth = size.x;
	        mHeight = size.y;
        } catch (Exception e) {
            Log.d ("BravotraSDK", "Error in getting size from screen using default");
        }
    }
}
