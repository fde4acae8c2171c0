package com.bravotra.android.Ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.bravotra.android.BravotraSDK;

import java.util.Map;

// SKELETON: to be written
public class NativeInner {
    public interface NativeInnerListener {
        void onNativeLoaded(NativeInner ad, Map<String, String> texts);
        void onNativeImagesReady(NativeInner ad, Map<String, String> texts, Map<String, Bitmap> bitmaps);
        void onNativeLoadFailed(NativeInner ad, String code);
        void onNativeClicked(NativeInner ad);
    }
    public NativeInner(Context context) { }
    public void setInvh(String invh) { }
    public void setListener(NativeInnerListener l) { }
    public NativeInnerListener getListener() { return null; }
    public void load() { }
    public void loadImages() { }
    public void registerViewForInteraction(Context c, View v) { }
    public void callToActionClicked() { }
    public String getLink() { return null; }
    public Map<String, String> getTexts() { return null; }
    public Map<String, String> getImageUrls() { return null; }
    public Map<String, Bitmap> getImageBitmaps() { return null; }
    public void setNativeAdContext(BravotraSDK.MFXNative.NativeAdContext c) { }
    public void setNativeAdPlacementType(BravotraSDK.MFXNative.NativeAdPlacementType t) { }
    public void setNativeAdIconImage(boolean r, int size) { }
    public void setNativeAdMainImage(boolean r, int w, int h) { }
    public void setNativeAdTitle(boolean r, int len) { }
    public void setNativeAdDesc(boolean r, int len) { }
    public void setNativeFloorPrice(float f) { }
    public void setNativeAdapterName(String n) { }
    public String getGuid() { return null; }
    public String getInvh() { return null; }
    public void handleAdResponse(String resp) { }
}
