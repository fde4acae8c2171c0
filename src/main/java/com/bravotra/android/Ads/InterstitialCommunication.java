/*
 * Holds one process-wide InternalListener in a static singleton. Registering replaces the previous
 * listener, and unregistering resets it to a no-op. The field is a plain one without
 * synchronization.
 */
package com.bravotra.android.Ads;

/**
 * Links the interstitial activity back to the InterstitialInner that loaded it. Only one internal
 * listener is held: the interstitial that loaded last.
 */
public class InterstitialCommunication {

    private static final InterstitialCommunication instance = new InterstitialCommunication();

    // Stands in while no interstitial is registered, so the activity never calls a null listener.
    private static final InterstitialInner.InternalListener emptyListener = new InterstitialInner.InternalListener() {
        public void onError(String error) { }
        public void onClosed() { }
        public void onClicked(String pixel_url) { }

        public void onShown() { }
        public void onFinished() { }
    };

    /**
     * Starts out as the no-op listener.
     */
    private InterstitialInner.InternalListener mInternalListener = emptyListener;

    public static InterstitialCommunication getInstance() {
        return instance;
    }

    public void registerInternalListener(InterstitialInner.InternalListener listener) {
        mInternalListener = listener;
    }

    public void unregisterInternalListener() {
        // Resets the listener no matter which interstitial registered it.
        mInternalListener = emptyListener;
    }

    /**
     * Used by the activity to report shown, clicked, closed, finished and errors.
     */
    InterstitialInner.InternalListener getInternalListener() {
        return mInternalListener;
    }
}
