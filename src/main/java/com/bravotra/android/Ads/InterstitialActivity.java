package com.bravotra.android.Ads;

import android.app.Activity;

// SKELETON: to be written
public class InterstitialActivity extends Activity {
    public String getGuid() { return null; }
    public void callTagFunc(String name, String params, String cb_id) { }
    public void closeTagAd() { }
}
