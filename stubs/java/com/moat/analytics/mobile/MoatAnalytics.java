package com.moat.analytics.mobile;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the viewability measurement SDK, which can't be had here. It only notes that
 * measurement was started.
 */
public class MoatAnalytics {

    private static final MoatAnalytics instance = new MoatAnalytics();

    public static MoatAnalytics getInstance() {
        return instance;
    }

    public void start(Application application) {
        Log.i("MoatAnalytics", "viewability measurement started for " + application.getPackageName());
    }
}
