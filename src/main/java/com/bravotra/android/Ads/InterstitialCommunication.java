package com.bravotra.android.Ads;

// SKELETON: to be written
public class InterstitialCommunication {
    private static final InterstitialCommunication instance = new InterstitialCommunication();
    public static InterstitialCommunication getInstance() { return instance; }
    public void registerInternalListener(InterstitialInner.InternalListener l) { }
    public void unregisterInternalListener() { }
}
