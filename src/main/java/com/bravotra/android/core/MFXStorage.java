/*
 * Keeps request parameters in one private SharedPreferences file behind a single shared instance,
 * and most reads and writes are guarded by a one-permit fair semaphore. The typed getters, setters
 * and deletes lowercase every key, so all typed views share one namespace. The set...Params
 * methods gather device, ad space, location and GDPR values into string entries under the key
 * constants, and toQuery turns a map into a URL query. Call order matters: setGDPRParams deletes
 * the advertising ID, user agent and location written by setBasicParams and setLocationParams, so
 * those deletions hold only if it runs after both.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bravotra.android.core.gdpr.GDPRConsentString;
import com.bravotra.android.core.gdpr.GDPRParams;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.services.BravoTraLocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Manages shared preferences.
 */
public class MFXStorage {

    /**
     * All values live in this one file, which sharedInstance opens in MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "MFX_Storage";
    /**
     * Stays null until sharedInstance is given a Context. While it is null, every accessor returns
     * its default or does nothing.
     */
    private SharedPreferences mPrefs;
    /**
     * Static and shared across all calls. It has one permit and is fair, so waiting threads are
     * served in arrival order.
     */
    private static Semaphore storageMutex = null;
    private static MFXStorage instance;

    /**
     * The ready check runs before the lock is taken, so with no instance the default comes back
     * without blocking. The key is lowercased, so "Key" and "key" read the same entry.
     */
    public String getPrefString(String key, String def_value) {
        String res;
        if (MFXStorage.instance == null)
            return def_value;
        if (instance.mPrefs == null)
            return def_value;
        aquireStorageLock();
        res = mPrefs.getString(key.toLowerCase(), def_value);
        releaseStorageLock();
        return res;
    }

    /**
     * The lock is taken before the check, so the early return has to release it first. apply()
     * updates memory at once and writes to disk later.
     */
    public void setPrefString(String key, String value) {
        aquireStorageLock();
        if (MFXStorage.instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().putString(key.toLowerCase(), value).apply();
        releaseStorageLock();
    }

    public void deletePrefString(String key) {
        aquireStorageLock();
        if (MFXStorage.instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().remove(key.toLowerCase()).apply();
        releaseStorageLock();
    }

    public long getPrefLong(String key, long def_value) {
        long res;
        if (instance == null)
            return def_value;
        if (instance.mPrefs == null)
            return def_value;
        aquireStorageLock();
        res = mPrefs.getLong(key.toLowerCase(), def_value);
        releaseStorageLock();
        return res;
    }

    public void setPrefLong(String key, long value) {
        aquireStorageLock();
        if (instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().putLong(key.toLowerCase(), value).apply();
        releaseStorageLock();
    }

    public void deletePrefLong(String key) {
        aquireStorageLock();
        if (instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().remove(key.toLowerCase()).apply();
        releaseStorageLock();
    }

    /**
     * The value is stored as a float, so precision is lost: a stored 0.1 comes back as
     * 0.10000000149011612.
     */
    public double getPrefDouble(String key, double def_value) {
        double res;
        if (instance == null)
            return def_value;
        if (instance.mPrefs == null)
            return def_value;
        aquireStorageLock();
        res = mPrefs.getFloat(key.toLowerCase(), (float)def_value);
        releaseStorageLock();
        return res;
    }

    /**
     * The value is narrowed to float before storing, so a value beyond float range, such as 1e300,
     * is stored as Infinity.
     */
    public void setPrefDouble(String key, double value) {
        aquireStorageLock();
        if (instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().putFloat(key.toLowerCase(), (float) value).apply();
        releaseStorageLock();
    }

    /**
     * Removal ignores the stored type, so this also removes a string stored under the same key.
     * setLocationParams relies on that.
     */
    public void deletePrefDouble(String key) {
        aquireStorageLock();
        if (instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().remove(key.toLowerCase()).apply();
        releaseStorageLock();
    }

    public int getPrefInt(String key, int def_value) {
        int res;
        if (instance == null)
            return def_value;
        if (instance.mPrefs == null)
            return def_value;
        aquireStorageLock();
        res = mPrefs.getInt(key.toLowerCase(), def_value);
        releaseStorageLock();
        return res;
    }

    public void setPrefInt(String key, int value) {
        aquireStorageLock();
        if (instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().putInt(key.toLowerCase(), value).apply();
        releaseStorageLock();
    }

    public void deletePrefInt(String key) {
        aquireStorageLock();
        if (instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().remove(key.toLowerCase()).apply();
        releaseStorageLock();
    }


    public boolean getPrefBool(String key, boolean def_value) {
        boolean res;
        if (instance == null)
            return def_value;
        if (instance.mPrefs == null)
            return def_value;
        aquireStorageLock();
        res = mPrefs.getBoolean(key.toLowerCase(), def_value);
        releaseStorageLock();
        return res;
    }

    public void setPrefBool(String key, boolean value) {
        aquireStorageLock();
        if (instance == null || instance.mPrefs == null) {
            releaseStorageLock();
            return;
        }
        mPrefs.edit().putBoolean(key.toLowerCase(), value).apply();
        releaseStorageLock();
    }

    public void deletePrefBool(String key) {
        if (instance == null || instance.mPrefs == null) {
            return;
        }
        mPrefs.edit().remove(key.toLowerCase()).apply();
    }

    /**
     * Private, so sharedInstance is the only way to get an object.
     */
    private MFXStorage() {
        storageMutex = new Semaphore(1, true);
    }

    /**
     * Creates the instance on the first call and opens the preferences once a Context is given.
     * After that it returns the same object and does not use ctx. A null ctx while the preferences
     * are still unopened throws NullPointerException.
     */
    public static MFXStorage sharedInstance(Context ctx) {
        if (MFXStorage.instance == null) {
            MFXStorage.instance = new MFXStorage();
        }
        if (MFXStorage.instance.mPrefs == null) {
            MFXStorage.instance.mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return MFXStorage.instance;
    }

    /**
     * Blocks until the permit is free, even when interrupted. The semaphore is created here if no
     * instance has been built yet.
     */
    private boolean aquireStorageLock() {
        if (storageMutex == null) {
            storageMutex = new Semaphore(1, true);
        }
        storageMutex.acquireUninterruptibly();
        return true;
    }

    /**
     * Releases without checking ownership. Each call must pair with exactly one acquire, or the
     * permit count grows past one.
     */
    private boolean releaseStorageLock() {
        if (storageMutex != null) {
            storageMutex.release();
        }
        return true;
    }

    public static final String O_ANDADVID = "o_andadvid";
    public static final String DEV_DNT = "dev_dnt";
    public static final String C_MRAID = "c_mraid";
    public static final String RT = "rt";
    public static final String SUB_BUNDLE_ID = "sub_bundle_id";
    public static final String C_CUSTOM_EVENTS = "c_customevents";
    public static final String U = "u";
    public static final String AUDIENCE_ENABLED = "f_audience_reporting_enabled";
    public static final String VERSION = "v";
    public static final String R_RESP = "r_resp";
    public static final String HEIGHT = "adspace_height";
    public static final String WIDTH = "adspace_width";
    public static final String INVENTORY_HASH = "s";

    public static final String GDPR = "gdpr";
    public static final String GDPR_CONSENT = "gdpr_consent";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADAPTER_LATITUDE = "adapter_latitude";
    public static final String ADAPTER_LONGITUDE = "adapter_longitude";
    public static final String IMP_SECURE = "imp_secure";
    public static final String R_FLOOR = "r_floor";
    public static final String ADSPACE_STRICT = "adspace_strict";
    public static final String DEV_LMT = "dev_lmt";
    public static final String DEV_JS = "dev_js";
    public static final String S_SUBID = "s_subid";
    public static final String SUB_NAME = "sub_name";
    public static final String SUB_DOMAIN = "sub_domain";
    public static final String SUB_STOREURL = "sub_storeurl";
    public static final String R_TYPE = "r_type";

    // Rewarded Video Settings
    public static final String V_REWARDED = "v_rewarded";
    /**
     * Stored keys are lowercased, so these three are saved as all-lowercase entries.
     */
    public static final String DEBUG_REQUEST_URL = "debugRequestURL";
    public static final String DEBUG_WATERFALL = "debugWaterfall";
    public static final String DEBUG_VIDEO_REQUEST_URL = "debugVideoRequestURL";

    public static final String DEMO_AGE = "demo_age";
    public static final String DEMO_GENDER = "demo_gender";
    public static final String DEMO_KEYWORDS = "demo_keywords";

    /**
     * Writes the fixed and device values that every request carries. An advertising ID is stored
     * only when it is present and non-empty, and DEV_DNT is then "0". Otherwise DEV_DNT is "1" and
     * any ID stored earlier stays.
     */
    public void setBasicParams(Context ctx, String adapterName) {
        String andAdId = BravotraSettings.getInstance(ctx).getoAndadvid();
        String dev_dnt = "1";
        if (andAdId != null && !andAdId.isEmpty()) {
            dev_dnt = "0";
            setPrefString(MFXStorage.O_ANDADVID, andAdId);
        }
        setPrefString(MFXStorage.DEV_DNT, dev_dnt);
        setPrefString(MFXStorage.C_MRAID, "2");
        setPrefString(MFXStorage.RT, "android_app");
        setPrefString(MFXStorage.SUB_BUNDLE_ID, MFXUtils.getBundleId(ctx));
        setPrefString(MFXStorage.C_CUSTOM_EVENTS, "1");
        // The number here repeats the one in Constants.BRAVOTRA_SDK_VERSION; nothing links the two.
        // With adapterName "x" the stored value is "4.0.5_x".
        setPrefString(MFXStorage.VERSION, "4.0.5_" + adapterName);
        setPrefString(MFXStorage.R_RESP, "json");
        String ua = BravoTraReport.getUserAgent(ctx);
        setPrefString(MFXStorage.U, ua);
        // AUDIENCE_ENABLED is only ever set to "1" here. Without the permissions, a "1" stored
        // earlier is left unchanged.
        boolean hasPerms = MFXUtils.hasPermissions(ctx);
        if (hasPerms) {
            setPrefString(MFXStorage.AUDIENCE_ENABLED, "1");
        }
    }

    /**
     * Sizes are stored as decimal strings, so a width of 320 is saved as "320".
     */
    public void setBannerParams(int width, int height, String invh) {
        setPrefString(MFXStorage.WIDTH, "" + width);
        setPrefString(MFXStorage.HEIGHT, "" + height);
        setPrefString(MFXStorage.INVENTORY_HASH, invh);
    }

    /**
     * Uses the banner keys, so whichever of the two calls runs later overwrites the other's size
     * and hash.
     */
    public void setInterstitialParams(int width, int height, String invh) {
        setBannerParams(width, height, invh);
    }

    /**
     * Values stored under the adapter keys take priority, but only when both are non-zero. A
     * latitude of exactly 0 therefore sends the call on to the location service.
     */
    public void setLocationParams(Context ctx) {
        double lat = getPrefDouble(MFXStorage.ADAPTER_LATITUDE, 0);
        double lon = getPrefDouble(MFXStorage.ADAPTER_LONGITUDE, 0);
        if ((lat != 0) && (lon != 0)) {
            // Six decimals with a decimal point whatever the device's locale, so 12.5 is written
            // as "12.500000".
            setPrefString(MFXStorage.LATITUDE, String.format(Locale.US, "%f", lat));
            setPrefString(MFXStorage.LONGITUDE, String.format(Locale.US, "%f", lon));
            return;
        }
        else {
            try {
                // Any Throwable from the service is swallowed, and whatever coordinates were
                // stored before are kept.
                Location loc = BravoTraLocationService.getInstance().getLocation(ctx);
                if (loc != null) {
                    setPrefString(MFXStorage.LATITUDE, String.format(Locale.US, "%f", loc.getLatitude()));
                    setPrefString(MFXStorage.LONGITUDE, String.format(Locale.US, "%f", loc.getLongitude()));
                } else {
                    // With no location available, the old coordinates are removed so they are not
                    // reused.
                    deletePrefDouble(MFXStorage.LATITUDE);
                    deletePrefDouble(MFXStorage.LONGITUDE);
                }
            }
            catch (Throwable e)
            {}
        }

    }

    /**
     * Nothing is written when the subject flag is null. "1" stores GDPR "1". "0" or "Nil", in any
     * case, stores "0". Any other value writes only the consent string. When GDPR applies and
     * there is no consent, the stored advertising ID, user agent and location are removed.
     */
    public void setGDPRParams(Context ctx) {
        boolean needToRemovePersonalInfo = false;
        String subjectToGDPR = GDPRParams.isSubjectToGDPR(ctx);
        GDPRConsentString consentString;
        if (subjectToGDPR != null) {
            // The consent string is stored whenever the subject flag is non-null, whatever its
            // value.
            consentString = new GDPRConsentString(ctx);
            setPrefString(MFXStorage.GDPR_CONSENT, consentString.toString());
            if (subjectToGDPR.equalsIgnoreCase("1")) {
                boolean bWeHaveConsent = false;
                try {
                    // Any exception during the check counts as no consent.
                    bWeHaveConsent = consentString.weHaveConsent(311);
                }
                catch(Exception e)
                {
                    bWeHaveConsent = false;
                }

                if (!bWeHaveConsent) {
                    needToRemovePersonalInfo = true;
                }
                // GDPR "1" is stored even when consent exists. Only the removal of personal data
                // depends on consent.
                setPrefString(MFXStorage.GDPR, "1");
            }
            if (subjectToGDPR.equalsIgnoreCase("0") || subjectToGDPR.equalsIgnoreCase("Nil")) {
                // Even when the flag says GDPR does not apply, personal data is removed if this
                // second GDPRParams check reports that it does.
                if (GDPRParams.MaxMindSaysWeAreSubjectToGDPR(ctx)) {
                    needToRemovePersonalInfo = true;
                }
                setPrefString(MFXStorage.GDPR, "0");
            }
        }
        // Without consent, the personal values stored before this call are not sent.
        if (needToRemovePersonalInfo) {
            // DEV_DNT and the other entries are kept. Only these four are removed.
            deletePrefString(MFXStorage.O_ANDADVID);
            deletePrefString(MFXStorage.U);
            deletePrefString(MFXStorage.LATITUDE);
            deletePrefString(MFXStorage.LONGITUDE);
        }
    }

    /**
     * Builds "k1=v1&k2=v2" from the map and skips null values. Only values are URL-encoded as
     * UTF-8, so {"a": "1 2"} gives "a=1+2". The order of pairs follows HashMap iteration and is
     * not fixed. An empty map gives "".
     */
    public static String toQuery(HashMap<String, String> hashMap) {
        List<String> kvs = new ArrayList<>();
        Iterator<String> iterator = hashMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = hashMap.get(key);
            if (value == null)
                continue;
            try {
                // A pair that fails to encode is dropped without notice.
                kvs.add(String.format("%s=%s", key, URLEncoder.encode(value, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
            }
        }
        StringBuffer buf = new StringBuffer();
        for (String s : kvs) {
            buf.append(s + "&");
        }
        String url = buf.toString();
        // Trims the "&" after the last pair. The length check keeps an empty result from being
        // cut.
        if (url.length() >= 1) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
