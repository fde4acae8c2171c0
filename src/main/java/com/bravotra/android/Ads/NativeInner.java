/*
 * Requests one OpenRTB native ad through the controller and hands its parts to the app. The app
 * sets the invh, the wanted assets and a listener, then calls load. load polls until the
 * controller is ready, registers this native in the controller map, writes the storage parameters
 * and sends the guid, invh, optional floor and the request built from the asset map. The
 * controller answers through handleAdResponse, which reads the response into texts, image URLs,
 * link and trackers and then calls onNativeLoaded. loadImages then fetches the bitmaps, and
 * registerViewForInteraction wires taps on a view to the link. Work that reaches the listener from
 * handleAdResponse and loadImages is posted to the main thread.
 */
package com.bravotra.android.Ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.Networking;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real native ad - worker class.
 * asks the SDK controller for an OpenRTB native ad and hands its parts to the app:
 * texts under "title" and "desc", image urls and bitmaps under "icon" and "main".
 */

public class NativeInner {
    /************************************ PUBLIC INTERFACES ***************************************/
    public interface NativeInnerListener {
        void onNativeLoaded(NativeInner ad, Map<String, String> texts);
        void onNativeImagesReady(NativeInner ad, Map<String, String> texts, Map<String, Bitmap> bitmaps);
        void onNativeLoadFailed(NativeInner ad, String code);
        void onNativeClicked(NativeInner ad);
    }
    /************************************ PUBLIC INTERFACES ***************************************/

    private NativeInnerListener emptyListener = new NativeInnerListener() {
        public void onNativeLoaded(NativeInner ad, Map<String, String> texts) { }
        public void onNativeImagesReady(NativeInner ad, Map<String, String> texts, Map<String, Bitmap> bitmaps) { }
        public void onNativeLoadFailed(NativeInner ad, String code) { }
        public void onNativeClicked(NativeInner ad) { }
    };

    // Asset ids of the request; an OpenRTB response names its assets by the same ids.
    private static final int ASSET_TITLE = 1;
    private static final int ASSET_ICON = 2;
    private static final int ASSET_MAIN = 3;
    private static final int ASSET_DESC = 4;

    // OpenRTB native image types and data type
    private static final int IMG_TYPE_ICON = 1;
    private static final int IMG_TYPE_MAIN = 3;
    private static final int DATA_TYPE_DESC = 2;

    /**
     * These are the keys of the maps handed to the app.
     */
    private static final String TEXT_TITLE = "title";
    private static final String TEXT_DESC = "desc";
    private static final String IMAGE_ICON = "icon";
    private static final String IMAGE_MAIN = "main";

    private NativeInnerListener mNativeListener;

    private String mGuid;
    private String mInvh;
    private Context mContext;
    private Handler mainHandler;

    private float mFloorPrice = -1.0f;
    private String mAdapterName = "core";

    /** request requirements: only what the app asked for goes into the request **/
    private BravotraSDK.MFXNative.NativeAdContext mAdContext;
    private BravotraSDK.MFXNative.NativeAdPlacementType mPlacementType;
    /**
     * A TreeMap keyed by asset id, so assets go into the request in ascending id order, and
     * setting the same kind again replaces the earlier entry.
     */
    private Map<Integer, JSONObject> mAssets = new TreeMap<>();

    /** parts of the last response **/
    private Map<String, String> mTexts = new HashMap<>();
    private Map<String, String> mImageUrls = new HashMap<>();
    private Map<String, Bitmap> mImageBitmaps = new HashMap<>();
    private String mLink;
    private List<BravotraSDK.MFXNative.Tracker> mTrackers = new ArrayList<>();

    /**
     * The invh is not set here; setInvh has to come before load.
     */
    public NativeInner(Context context) {
        mContext = context;
        // Set before load puts the instance into the controller map, which is keyed by guid.
        mGuid = UUID.randomUUID().toString();
        mainHandler = new Handler(context.getMainLooper());
        mNativeListener = emptyListener;

        BravoTraReport.register(context);
    }

    public void setInvh(String invh) {
        mInvh = invh;
        // The analytics session is opened before the event log below, which belongs to it.
        ReportsQueueManager.getInstance().initAnalyticsSession(mContext, invh, "native");
        ReportsQueueManager.getInstance().addEventLog("Native constructor", "native", ReportsQueueManager.getLineNumber());
    }

    public void setListener(NativeInnerListener l) {
        // A null listener is replaced by the no-op listener, so callbacks never run on null.
        if (l != null)
            mNativeListener = l;
        else
            mNativeListener = emptyListener;
    }

    public NativeInnerListener getListener() {
        return mNativeListener;
    }

    /**
     * Unlike the banner, load does not check connectivity or SDK init first.
     */
    public void load() {
        loadWhenReady();
    }

    // polls every second until the controller is ready, then loads
    private void loadWhenReady() {
        // The first check runs on the caller's thread, and every retry runs on the main thread;
        // there is no limit on retries.
        if (ControllerEngine.controllerReady())
            ReallyLoad();
        else {
            mainHandler.postDelayed(new NativeRunnable() {
                @Override
                public void nativeRun() {
                    loadWhenReady();
                }
            }, 1000);
        }
    }

    private void ReallyLoad() {
        // Registered on each load, since a release takes the native out of the map.
        ControllerEngine.addNativeToMap(this);

        MFXStorage.sharedInstance(mContext).setBasicParams(mContext, mAdapterName);
        MFXStorage.sharedInstance(mContext).setPrefString(MFXStorage.INVENTORY_HASH, mInvh);
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        MFXStorage.sharedInstance(mContext).setGDPRParams(mContext);

        JSONObject jsParams = new JSONObject();
        try {
            jsParams.put("guid", mGuid);
            // If setInvh was never called the value is null, and org.json's put removes the key
            // instead of storing null.
            jsParams.put("invh", mInvh);
            // A negative floor price means "no floor".
            if (mFloorPrice >= 0) {
                // The float is widened to double, so 0.1f goes out as 0.10000000149011612.
                jsParams.put("r_floor", mFloorPrice);
            }
            jsParams.put("request", nativeRequest());
        } catch (JSONException e) {
            reportError(e.getLocalizedMessage());
            return;
        }

        ReportsQueueManager.getInstance().addEventLog("load", "native", ReportsQueueManager.getLineNumber());
        ControllerEngine.getInstance().callNativeLoad(mContext, this, jsParams, mNativeListener);
    }

    /**
     * The OpenRTB Dynamic Native Ads request, e.g.
     * {"ver":"1.2","context":1,"plcmttype":1,"assets":[{"id":1,"required":1,"title":{"len":25}}],...}
     */
    private JSONObject nativeRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("ver", "1.2");
        // The enums follow the OpenRTB lists, which count from 1.
        if (mAdContext != null) {
            // For example, the first constant has ordinal 0 and is sent as 1.
            request.put("context", mAdContext.ordinal() + 1);
        }
        if (mPlacementType != null) {
            request.put("plcmttype", mPlacementType.ordinal() + 1);
        }
        // With no asset setter called, the request carries an empty assets array.
        request.put("assets", new JSONArray(mAssets.values()));

        // impressions, tracked by image pixel
        JSONObject tracker = new JSONObject();
        tracker.put("event", 1);
        tracker.put("methods", new JSONArray().put(1));
        request.put("eventtrackers", new JSONArray().put(tracker));
        return request;
    }

    /**
     * names and values are parallel arrays, and values needs at least as many entries as names.
     * For example, setNativeAdTitle(true, 25) stores {"id":1,"required":1,"title":{"len":25}}
     * under key 1.
     */
    private void setAsset(int id, boolean bRequired, String kind, String[] names, int[] values) {
        try {
            JSONObject spec = new JSONObject();
            for (int i = 0; i < names.length; i++) {
                spec.put(names[i], values[i]);
            }
            JSONObject asset = new JSONObject();
            asset.put("id", id);
            asset.put("required", bRequired ? 1 : 0);
            asset.put(kind, spec);
            mAssets.put(id, asset);
        } catch (JSONException e) {
            // If building the asset fails, the asset map keeps its previous entry for that id.
            Log.e("BravotraSDK", "Error setting native asset: " + e.getLocalizedMessage());
        }
    }

    public void handleAdResponse(final String resp) {
        // The controller calls in from its own thread; the app hears on the main thread.
        mainHandler.post(new NativeRunnable() {
            @Override
            public void nativeRun() {
                // Flags are updated before parsing, so even an unreadable response reaches
                // updateFlags.
                ReportsQueueManager.getInstance().updateFlags(resp);
                try {
                    readAdResponse(resp);
                } catch (JSONException e) {
                    // A failed read calls onNativeLoadFailed and skips onNativeLoaded; the
                    // previous ad's parts are kept.
                    reportError("Unreadable native response: " + e.getLocalizedMessage());
                    return;
                }
                mNativeListener.onNativeLoaded(NativeInner.this, mTexts);
            }
        });
    }

    /**
     * Reads an OpenRTB native response: the requested assets, link.url and the trackers.
     * Nothing is kept unless the whole response could be read.
     */
    private void readAdResponse(String resp) throws JSONException {
        // A missing "assets" array or link.url throws and rejects the whole response. So does an
        // asset with a known id that lacks its inner field.
        JSONObject res = new JSONObject(resp);
        // Native 1.0 wraps the response in "native", later versions send it bare.
        if (res.has("native")) {
            res = res.getJSONObject("native");
        }

        Map<String, String> texts = new HashMap<>();
        Map<String, String> imageUrls = new HashMap<>();
        JSONArray assets = res.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            // An asset without an id reads as 0 and is skipped.
            switch (asset.optInt("id")) {
                case ASSET_TITLE:
                    texts.put(TEXT_TITLE, asset.getJSONObject("title").getString("text"));
                    break;
                case ASSET_DESC:
                    texts.put(TEXT_DESC, asset.getJSONObject("data").getString("value"));
                    break;
                case ASSET_ICON:
                    imageUrls.put(IMAGE_ICON, asset.getJSONObject("img").getString("url"));
                    break;
                case ASSET_MAIN:
                    imageUrls.put(IMAGE_MAIN, asset.getJSONObject("img").getString("url"));
                    break;
            }
        }
        // The link is required even when no asset matched.
        String link = res.getJSONObject("link").getString("url");

        // Legacy imptrackers are impression (event 1) pixels.
        List<BravotraSDK.MFXNative.Tracker> trackers = new ArrayList<>();
        JSONArray impTrackers = res.optJSONArray("imptrackers");
        for (int i = 0; impTrackers != null && i < impTrackers.length(); i++) {
            // These become the same Tracker type that eventtrackers produce, with event "1".
            trackers.add(new BravotraSDK.MFXNative.Tracker("1", impTrackers.getString(i)));
        }
        JSONArray eventTrackers = res.optJSONArray("eventtrackers");
        for (int i = 0; eventTrackers != null && i < eventTrackers.length(); i++) {
            JSONObject tracker = eventTrackers.getJSONObject(i);
            // Entries without a url are skipped. A missing event reads as an empty string.
            if (tracker.has("url")) {
                trackers.add(new BravotraSDK.MFXNative.Tracker(tracker.optString("event"), tracker.getString("url")));
            }
        }

        // The parts are assigned only after every read has succeeded, and the bitmaps are reset
        // because they belonged to the old URLs.
        mTexts = texts;
        mImageUrls = imageUrls;
        mImageBitmaps = new HashMap<>();
        mLink = link;
        mTrackers = trackers;
    }

    /**
     * Downloads every image url of the ad; onNativeImagesReady comes once all have answered.
     * An image that can't be fetched is left out of the bitmaps.
     */
    public void loadImages() {
        // The count sits in a one-element array so the anonymous listeners can decrement it. For
        // example, with two URLs the first answer leaves 1 and the second reaches 0, which posts
        // imagesReady. Before any response the URL map is empty, so the report comes at once with
        // no bitmaps.
        final Map<String, Bitmap> bitmaps = new HashMap<>();
        // getImageBitmaps returns this same map, so it shows partial results while downloads are
        // still running.
        mImageBitmaps = bitmaps;
        final int[] pending = {mImageUrls.size()};

        final NativeRunnable imagesReady = new NativeRunnable() {
            @Override
            public void nativeRun() {
                // mTexts is read when the runnable runs, not when loadImages was called.
                mNativeListener.onNativeImagesReady(NativeInner.this, mTexts, bitmaps);
            }
        };
        if (pending[0] == 0) {
            mainHandler.post(imagesReady);
            return;
        }

        for (final Map.Entry<String, String> image : mImageUrls.entrySet()) {
            // Volley answers both listeners on the main thread, so the count needs no lock.
            ImageRequest request = new ImageRequest(image.getValue(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    bitmaps.put(image.getKey(), bitmap);
                    if (--pending[0] == 0)
                        mainHandler.post(imagesReady);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("BravotraSDK", "Error getting native image " + image.getValue() + ": " + error);
                    if (--pending[0] == 0)
                        mainHandler.post(imagesReady);
                }
            });
            Networking.sharedInstance(mContext).StartVolleyRequest(mContext, request);
        }
    }

    /**
     * This replaces any click listener the view already had.
     */
    public void registerViewForInteraction(Context c, View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callToActionClicked();
            }
        });
    }

    public void callToActionClicked() {
        // The event is logged before the link is opened.
        ReportsQueueManager.getInstance().addEventLog("callToActionClicked", "native", ReportsQueueManager.getLineNumber());
        // Without a loaded link nothing opens.
        InAppBrowser.OpenBrowserWithURL(mContext, mLink, mInvh);
    }

    public String getLink() {
        return mLink;
    }

    public Map<String, String> getTexts() {
        return mTexts;
    }

    public Map<String, String> getImageUrls() {
        return mImageUrls;
    }

    public Map<String, Bitmap> getImageBitmaps() {
        return mImageBitmaps;
    }

    public void setNativeAdContext(BravotraSDK.MFXNative.NativeAdContext c) {
        mAdContext = c;
    }

    public void setNativeAdPlacementType(BravotraSDK.MFXNative.NativeAdPlacementType t) {
        mPlacementType = t;
    }

    public void setNativeAdIconImage(boolean bRequired, int size) {
        // The icon is requested as a square, with the size used for both w and h.
        setAsset(ASSET_ICON, bRequired, "img", new String[]{"type", "w", "h"}, new int[]{IMG_TYPE_ICON, size, size});
    }

    public void setNativeAdMainImage(boolean bRequired, int width, int height) {
        setAsset(ASSET_MAIN, bRequired, "img", new String[]{"type", "w", "h"}, new int[]{IMG_TYPE_MAIN, width, height});
    }

    public void setNativeAdTitle(boolean bRequired, int length) {
        setAsset(ASSET_TITLE, bRequired, "title", new String[]{"len"}, new int[]{length});
    }

    public void setNativeAdDesc(boolean bRequired, int length) {
        // The description is requested as a data asset with the description type and a maximum
        // length.
        setAsset(ASSET_DESC, bRequired, "data", new String[]{"type", "len"}, new int[]{DATA_TYPE_DESC, length});
    }

    public void setNativeFloorPrice(float floorPrice) {
        mFloorPrice = floorPrice;
    }

    public void setNativeAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    /**
     * The listener is called on whatever thread is running; during a first-attempt load that is
     * the caller's thread.
     */
    private void reportError(String err) {
        mNativeListener.onNativeLoadFailed(this, err);
        Log.e("BravotraSDK", "Error getting native: " + err);
    }

    /**
     * Work this native posts to the main thread. A crash in it is reported as a native crash.
     */
    private abstract class NativeRunnable extends BravoTraRunnable {
        NativeRunnable() {
            super(NativeInner.this.mContext);
        }

        public abstract void nativeRun();

        @Override
        public void bravoTraRun() {
            try {
                nativeRun();
            } catch (Exception e) {
                // A crash goes to MFXUtils as a native failure, not to mNativeListener, and unlike
                // the banner nothing is logged here.
                MFXUtils.call_onNativeFailed(mContext, e.toString());
            }
        }
    }
}
