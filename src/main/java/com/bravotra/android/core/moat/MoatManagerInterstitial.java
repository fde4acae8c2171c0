/*
 * Starts viewability analytics at most once per process, behind a synchronized static flag; later
 * calls return at once.
 */
package com.bravotra.android.core.moat;

import android.app.Application;
import android.content.Context;

import com.moat.analytics.mobile.MoatAnalytics;

/**
 * Starts viewability measurement for interstitials, once per process.
 */
public class MoatManagerInterstitial {

    private static boolean sStarted = false;

    public static synchronized void StartMoatAnalytics(Context ctx) {
        if (!sStarted) {
            // The cast expects the application context to be the Application object.
            MoatAnalytics.getInstance().start((Application) ctx.getApplicationContext());
            sStarted = true;
        }
    }
}
