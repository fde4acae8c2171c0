/*
 * Holds plain objects whose @JavascriptInterface methods are the only ones script in a WebView can
 * call once the objects are added. SystemAPI answers questions about the app and the connection,
 * and StorageAPI reads and writes strings through the shared MFXStorage instance. Android calls
 * these methods on a WebView background thread, not the main thread.
 */
package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.Constants;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;

/**
 * The Java objects the controller script reaches as MFXSystem and MFXStorage.
 */
public class FuncsForJS {

    public static class SystemAPI {
        /**
         * The context is kept as passed, so it lives as long as the WebView holds this interface.
         */
        private final Context mContext;

        public SystemAPI(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public String getAppID() {
            return MFXUtils.getAppID(mContext);
        }

        @JavascriptInterface
        public boolean isConnected() {
            return MFXUtils.isConnected(mContext);
        }

        @JavascriptInterface
        public String getSDKVersion() {
            return Constants.BRAVOTRA_SDK_VERSION;
        }
    }

    /**
     * The request parameters stored before each load, and any value the script keeps.
     */
    public static class StorageAPI {
        private final Context mContext;

        public StorageAPI(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public String getPrefString(String key, String def_value) {
            // Each call fetches MFXStorage.sharedInstance, so the script and Java code read and
            // write one common store.
            return MFXStorage.sharedInstance(mContext).getPrefString(key, def_value);
        }

        @JavascriptInterface
        public void setPrefString(String key, String value) {
            MFXStorage.sharedInstance(mContext).setPrefString(key, value);
        }
    }
}
