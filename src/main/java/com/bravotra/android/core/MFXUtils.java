/*
 * Static helpers used across the SDK: app and bundle identifiers, a permission check, network
 * state, reading an asset when a stored flag allows it, lenient JSON field reads, and CPM
 * extraction from an ad response. Calls into other SDK modules go through reflection by class and
 * method name, so when the target cannot be loaded the call only prints a stack trace. The JSON
 * getters return a fixed default instead of throwing when a field is absent or of the wrong type.
 * validateName lets lookups match the exact, lowercase or uppercase spelling of a key.
 */
package com.bravotra.android.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides different utilities.
 */
public class MFXUtils
{
    /**
     * Returns the text "null", not a null reference, when ctx is null.
     */
    public static String getAppID(Context ctx) {
        if (ctx == null)
            return "null";
        return ctx.getPackageName();
    }

    /**
     * Loads the DMP utility class by name and calls its static method with the context and the
     * flag. getMethod finds only public methods, and invoke is given null as its target because
     * the method is static. Any failure, including ClassNotFoundException, is printed and ignored.
     */
    public static void startBravoTraServiceIfExists(Context context, boolean sendFirstTimeImmediately) {
        String className = "DMPUtils";
        String packageName = "com.bravotra.android.dmp.utils";
        String staticMethodName = "startBravoTraServiceFromDMP";
        Class<?>[] formalParameters = {Context.class, boolean.class};
        Object[] effectiveParameters = {context, sendFirstTimeImmediately};

        try {
            Class<?> clazz = Class.forName(packageName + "." + className);
            Method method = clazz.getMethod(staticMethodName, formalParameters);
            method.invoke(null, effectiveParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same reflective pattern as startBravoTraServiceIfExists, but calls a one-argument
     * method with the context only.
     */
    public static void postAnalyticesInfo(Context context) {
        String className = "DMPUtils";
        String packageName = "com.bravotra.android.dmp.utils";
        String staticMethodName = "postDMPFromDMP";
        Class<?>[] formalParameters = {Context.class};
        Object[] effectiveParameters = {context};

        try {
            Class<?> clazz = Class.forName(packageName + "." + className);
            Method method = clazz.getMethod(staticMethodName, formalParameters);
            method.invoke(null, effectiveParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when both Wi-Fi permissions are granted and at least one location permission,
     * coarse or fine. With coarse granted and fine denied, it still returns true. Any exception,
     * such as one caused by a null ctx, gives false.
     */
    public static boolean hasPermissions(Context ctx)
    {
        try
        {
            if ((ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) ||
                    ((ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                            ((ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))))
                return false;
            return true;
        }
        catch (Exception e)
        {
            Log.d("hasPermissions","error checking for permissions");
            return false;
        }
    }

    /**
     * Returns "" rather than null when the package name cannot be read.
     */
    public static String getBundleId(Context ctx) {
        String bundle_id = "";
        try {
            bundle_id = ctx.getPackageName();
        }
        catch(Throwable t) {
            Log.d(DLog.MAIN_TAG,"bundle error");
        }
        return bundle_id;
    }

    /**
     * Tries four places in order and returns the first value that is zero or more: rt.cpm,
     * rt.ad.request.cpmPrice, rt.ad.headers.X-Pricing-CPM, then rt.headers.X-Pricing-CPM. Absent
     * keys and negative values count as not found, and null means no place had a value. optDouble
     * also parses numeric strings, so a header value of "1.25" gives 1.25.
     */
    public static Double getCPM(JSONObject rt) {
        if (rt == null)
            return null;
        double cpm = rt.optDouble(MFXUtils.validateName(rt,"cpm"), -1);
        if (cpm >= 0)
            return cpm;

        JSONObject ad = rt.optJSONObject(MFXUtils.validateName(rt,"ad"));
        JSONObject request = null;
        if (ad!=null)
            request = ad.optJSONObject(MFXUtils.validateName(ad,"request"));
        cpm = -1;
        if (request!=null)
            cpm = request.optDouble(MFXUtils.validateName(request,"cpmPrice"), -1);
        if (cpm >= 0)
            return cpm;

        JSONObject headers = null;
        if (ad!=null)
            headers = ad.optJSONObject(MFXUtils.validateName(ad,"headers"));
        cpm = -1;
        if (headers!=null)
            cpm = headers.optDouble(MFXUtils.validateName(headers,"X-Pricing-CPM"), -1);
        if (cpm >= 0)
            return cpm;

        headers = rt.optJSONObject(MFXUtils.validateName(rt,"headers"));
        cpm = -1;
        if (headers!=null)
            cpm = headers.optDouble(MFXUtils.validateName(headers,"X-Pricing-CPM"), -1);
        if (cpm >= 0)
            return cpm;

        return null;
    }

    /**
     * Returns the spelling of in_name that dict holds, trying exact, then lowercase, then
     * uppercase. "X-Pricing-CPM" tries "x-pricing-cpm" and then "X-PRICING-CPM". If none exists,
     * in_name comes back unchanged and the caller's lookup misses, so another mixed case, such as
     * "Cpm" when asked for "cpm", is not found. dict must not be null.
     */
    public static String validateName(JSONObject dict, String in_name) {
        String name = in_name;
        if (dict.has(name)) {
            return name;
        }
        name = in_name.toLowerCase();
        if (dict.has(name)) {
            return name;
        }
        name = in_name.toUpperCase();
        if (dict.has(name)) {
            return name;
        }
        return in_name;
    }

    /**
     * Returns "" when the field is absent. org.json converts non-string values to text, so 5 comes
     * back as "5". Only JSONException is caught, so a null dict still throws.
     */
    public static String getStringFromDict(JSONObject dict, String name) {
        try {
            return dict.getString(name);
        }
        catch(JSONException e) {
        }
        return "";
    }

    /**
     * Returns null when the field is absent or is not a JSON object, so callers must check for
     * null.
     */
    public static JSONObject getDictFromDict(JSONObject dict, String name) {
        try {
            return dict.getJSONObject(name);
        }
        catch(JSONException e) {
        }
        return null;
    }

    public static JSONArray getArrayFromDict(JSONObject dict, String name) {
        try {
            return dict.getJSONArray(name);
        }
        catch(JSONException e) {
        }
        return null;
    }


    /**
     * Returns 0 for an absent or non-numeric field, which cannot be told apart from a stored 0.
     * org.json truncates decimals, so 2.9 gives 2.
     */
    public static int getIntFromDict(JSONObject dict, String name) {
        try {
            return dict.getInt(name);
        }
        catch(JSONException e) {
        }
        return 0;
    }

    /**
     * Returns false for an absent field. The strings "true" and "false" are also accepted.
     */
    public static boolean getBoolFromDict(JSONObject dict, String name) {
        try {
            return dict.getBoolean(name);
        }
        catch(JSONException e) {
        }
        return false;
    }

    /**
     * Wi-Fi is checked before mobile, and a network that is still connecting counts as connected.
     * Any exception during the checks gives false.
     */
    public static  boolean isConnected(Context ctx) {
        try {
            if (ctx == null)
                return false;
            ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connMgr == null)
                return false;
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifi.isConnectedOrConnecting()) {
                return true;
            } else if (mobile.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        }
        catch(Exception e) {
        }
        return false;
    }

    /**
     * Reads an asset only when the stored flag "ReadLocalJS" is true; MFXStorage lowercases that
     * key. Returns null when the flag is off or the file cannot be opened, and "" for an empty
     * file.
     */
    public static String readFileContentFromAssetsFolder(Context ctx, String filename) {
        if (MFXStorage.sharedInstance(ctx).getPrefBool("ReadLocalJS", false)) {
            AssetManager mgr = ctx.getAssets();
            String sHTML = null;
            try {
                InputStream in = mgr.open(filename, AssetManager.ACCESS_BUFFER);
                sHTML = StreamToString(in);
                in.close();
            } catch (IOException e) {
            }
            return sHTML;
        }
        return null;
    }

    /**
     * Decodes the stream as UTF-8 in chunks of 1024 chars until read returns -1. Closing the
     * stream is left to the caller.
     */
    private static String StreamToString(InputStream in) throws IOException {
        if(in == null) {
            return "";
        }
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

    /**
     * Reflection matches class and method names exactly, so they must stay in step with the
     * target. The targets are protected, so they are looked up as declared methods. Failures are
     * logged and swallowed.
     */
    public static void call_onBannerFailed(Context context, final String msg) {
        String className = "BravotraSDK";
        String packageName = "com.bravotra.android";
        String staticMethodName = "ReportBannerCrash";
        Class<?>[] formalParameters = {String.class};
        Object[] effectiveParameters = {msg};

        try {
            Class<?> clazz = Class.forName(packageName + "." + className);
            Method method = clazz.getDeclaredMethod(staticMethodName, formalParameters);
            method.setAccessible(true);
            method.invoke(null, effectiveParameters);
        } catch (Exception e) {
            // The log text is the same in all three methods, and the printed stack trace shows
            // which call failed.
            Log.e(DLog.MAIN_TAG, "Exception 3");
            e.printStackTrace();
        }
    }
    /**
     * Makes the same reflective call as call_onBannerFailed, but targets ReportInterstitialCrash.
     */
    public static void call_onInterstitialFailed(Context context, final String msg) {
        String className = "BravotraSDK";
        String packageName = "com.bravotra.android";
        String staticMethodName = "ReportInterstitialCrash";
        Class<?>[] formalParameters = {String.class};
        Object[] effectiveParameters = {msg};

        try {
            Class<?> clazz = Class.forName(packageName + "." + className);
            Method method = clazz.getDeclaredMethod(staticMethodName, formalParameters);
            method.setAccessible(true);
            method.invoke(null, effectiveParameters);
        } catch (Exception e) {
            Log.e(DLog.MAIN_TAG, "Exception 3");
            e.printStackTrace();
        }
    }
    /**
     * Makes the same reflective call as call_onBannerFailed, but targets ReportNativeCrash.
     */
    public static void call_onNativeFailed(Context context, final String msg) {
        String className = "BravotraSDK";
        String packageName = "com.bravotra.android";
        String staticMethodName = "ReportNativeCrash";
        Class<?>[] formalParameters = {String.class};
        Object[] effectiveParameters = {msg};

        try {
            Class<?> clazz = Class.forName(packageName + "." + className);
            Method method = clazz.getDeclaredMethod(staticMethodName, formalParameters);
            method.setAccessible(true);
            method.invoke(null, effectiveParameters);
        } catch (Exception e) {
            Log.e(DLog.MAIN_TAG, "Exception 3");
            e.printStackTrace();
        }
    }
}
