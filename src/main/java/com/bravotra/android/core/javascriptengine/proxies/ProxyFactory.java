package com.bravotra.android.core.javascriptengine.proxies;

import android.content.Context;

// SKELETON: to be written
public class ProxyFactory {
    public static ProxyFactory getOurProxy(Context ctx) { return null; }
    public String getOurProxyUrl(String url, boolean allowCachedFileUri) { return url; }
}
