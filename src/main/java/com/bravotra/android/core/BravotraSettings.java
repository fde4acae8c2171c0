/*
 * Keeps one settings object for the process, whose only value, the advertising id, is filled in by
 * a background thread that the first getInstance call starts. Readers see null until that thread
 * finishes. If the lookup throws, they keep seeing null, because the failure is only logged and
 * never retried.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Holds the device settings the SDK sends with its requests. The advertising id is fetched once,
 * off the main thread; it stays null while Google Play services are absent.
 */
public class BravotraSettings {

    private static BravotraSettings instance = null;

    /**
     * volatile so that the id written by the fetch thread is visible to any thread calling
     * getoAndadvid, without a lock.
     */
    private volatile String mAndAdvId = null;

    private BravotraSettings(final Context ctx) {
        // Only the application context is captured by the thread, so the caller's context,
        // possibly an Activity, is not kept alive by the fetch.
        final Context appCtx = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAndAdvId = AdvertisingIdClient.getAdvertisingIdInfo(appCtx).getId();
                } catch (Throwable t) {
                    Log.d(DLog.MAIN_TAG, "no advertising id: " + t);
                }
            }
        }).start();
    }

    /**
     * synchronized so that two first callers cannot each start a fetch thread; once the instance
     * exists, the ctx of later calls is ignored.
     */
    public static synchronized BravotraSettings getInstance(Context ctx) {
        if (instance == null) {
            instance = new BravotraSettings(ctx);
        }
        return instance;
    }

    /**
     * The advertising id, or null while none was fetched.
     */
    public String getoAndadvid() {
        return mAndAdvId;
    }
}
