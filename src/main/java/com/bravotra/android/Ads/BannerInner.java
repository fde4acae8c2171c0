package com.bravotra.android.Ads;

import android.content.Context;
import android.view.ViewGroup;

// SKELETON: to be written
public class BannerInner {
    public interface BannerInnerListener {
        void onBannerLoadFailed(BannerInner banner, String code);
        void onBannerLoaded(BannerInner banner);
        void onBannerShown(BannerInner banner);
        void onBannerClosed(BannerInner banner);
        void onBannerFinished(BannerInner banner);
        void onBannerClicked(BannerInner banner, String url);
    }
    public BannerInner(Context context, int width, int height, String invh, BannerInnerListener listener) { }
    public void load() { }
    public void addBannerViewTo(ViewGroup target) { }
    public void setListener(BannerInnerListener l) { }
    public BannerInnerListener getListener() { return null; }
    public void setAppRefreshRate(int r) { }
    public int getAppRefreshRate() { return -1; }
    public String getGuid() { return null; }
    public String getInvh() { return null; }
    public int getAdWidth() { return 0; }
    public int getAdHeight() { return 0; }
    public void setBannerFloorPrice(float f) { }
    public float getBannerFloorPrice() { return -1; }
    public void setBannerAdapterName(String n) { }
    public void setTagHTML(String guid, String html, String adResponse, String cb_id) { }
    public void callTagFunc(String name, String params, String cb_id) { }
    public void closeTagAd() { }
    public void triggerRefreshIn(int seconds) { }
    public void onPause(Context c) { }
    public void onResume(Context c) { }
}
