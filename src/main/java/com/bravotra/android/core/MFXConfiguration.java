/*
 * Fetches the SDK's server settings, a publications list and HTML scripts over HTTP with Volley,
 * stores them in MFXStorage preferences, and serves them back through getters. One shared instance
 * is built on first use, and its constructor loads the stored publications into an in-memory list
 * used by the invh lookups. makeSureConfigsAreLoaded runs the config check and then the scripts
 * check, while the publications check runs alongside. When all three have reported, it answers the
 * caller and schedules CountDownTimer polling from the stored last-request times and TTLs. Each
 * fetch then schedules its own next run, and a one-permit fair semaphore makes getters wait while
 * a response is being stored.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the publication list and the three check flags, all settings live in MFXStorage
 * preferences under the key constants below, so they survive process restarts.
 */
public class MFXConfiguration {

    /**
     * Created by the first sharedInstance call, and that call's Context is the one the constructor
     * reads stored publications from.
     */
    private static MFXConfiguration instance = null;
    private static final Object latestSyncLock = new Object();
    /**
     * Holds one permit and is fair, so threads waiting in aquireConfigLock get it in arrival
     * order. It is created by the constructor, or lazily if still null.
     */
    private static Semaphore configMutex = null;
    /**
     * Static, and the Set...PollingTrigger methods cancel the old timer before making a new one,
     * so at most one config timer is pending. The matching Context is the one onFinish uses for
     * its fetch.
     */
    private static CountDownTimer mConfigPollingCounter = null;
    private static Context mConfigPollingContext = null;
    private static CountDownTimer mPubsPollingCounter = null;
    private static Context mPubsPollingContext = null;
    /**
     * Replaced wholesale by parsePublicationsJson; the three invh lookups scan it in order.
     */
    private ArrayList<JSONObject> mArrPublications = new ArrayList<>();

    /**
     * Most of these strings are both the response field names (passed through
     * MFXUtils.validateName) and the preference keys the values are stored under. TTL is read from
     * the response as "TTL" but stored under the lowercase key.
     */
    private static final String APP_IDENTIFIER = "app_identifier";
    private static final String SSP_URL = "ssp_url";
    private static final String DMP_URL = "dmp_url";
    private static final String CONVOY_URL = "convoy_url";
    private static final String CONVOY_VERSION = "convoy_version";
    private static final String REPORTING_SERVER_URL = "reporting_server_url";
    private static final String TTL = "ttl";
    /**
     * Both fall back to the TTL value when the response gives zero, a negative value or nothing.
     */
    private static final String PUBS_TTL = "PUBLICATIONS_TTL";
    private static final String SCRIPTS_TTL = "SCRIPTS_TTL";
    private static final String USE_DMP = "USE_DMP";
    /**
     * One response flag is written to all three keys. The PUBS and SCRIPTS copies are cleared by
     * their getters when read, and FORCE_UPDATE is not.
     */
    private static final String FORCE_UPDATE = "FORCE_UPDATE";
    private static final String FORCE_UPDATE_PUBS = "FORCE_UPDATE_PUBS";
    private static final String FORCE_UPDATE_SCRIPTS = "FORCE_UPDATE_SCRIPTS";
    private static final String KILL_SWITCH = "KILL";
    private static final String REFRESH_RATE = "refreshRate";
    private static final String CONFIGURATION_TS = "CONFIGURATION_TS";
    private static final String PUBLICATIONS_TS = "PUBLICATIONS_TS";
    /**
     * Preference holding the last publications response as JSON text.
     */
    private static final String PUBLICATIONS_ARRAY = "publications_array";
    private static final String CONTROLLER_HTML = "controller.html";
    private static final String TAG_HTML = "tag.html";
    private static final String VIDEO_HTML = "player.html";

    /**
     * GetAsafStuff joins these with hyphens in the order SENTENCE_2, SENTENCE_1, SENTENCE_3 to
     * form the HMAC key.
     */
    private static final String SENTENCE_1 = "KEY-PART-TWO";
    private static final String SENTENCE_2 = "KEY-PART-ONE";
    private static final String SENTENCE_3 = "KEY-PART-THREE";

    /**
     * The semaphore must exist before readPublicationsJson, which acquires it. Stored publications
     * are parsed here so the lookups work before any network fetch.
     */
    private MFXConfiguration(Context ctx) {
        configMutex = new Semaphore(1, true);
        mArrPublications = new ArrayList<>();
        JSONArray arrPubs = readPublicationsJson(ctx);
        parsePublicationsJson(ctx, arrPubs);
    }

    /**
     * The ctx argument matters only on the first call; later calls return the existing object
     * whatever Context they pass.
     */
    public static MFXConfiguration sharedInstance(Context ctx) {
        if (instance == null) {
            instance = new MFXConfiguration(ctx);
        }
        return instance;
    }

    /**
     * Each flag uses 0 for pending, 1 for failed and 2 for ok, and checkIfCheckingDone reads them
     * to decide when and how to answer.
     */
    private int mConfigExists = 0;
    private int mPubsExist = 0;
    private int mScriptsExist = 0;
    /**
     * Two branches run: config then scripts, and publications on its own. cb is reached through
     * checkIfCheckingDone when the later branch finishes. It gets "no config" if any check failed
     * and a null error otherwise, and polling is scheduled either way.
     */
    public void makeSureConfigsAreLoaded(final Context ctx, final OnConfigCallback cb) {
        // Each call starts with all three checks pending, so states from an earlier call don't count.
        mConfigExists = mPubsExist = mScriptsExist = 0;
        checkConfig(ctx, new OnConfigCallback() {
            @Override
            public void onConfigResult(String error, String returnedConvoyVersion) {
                if (error != null) {
                    mConfigExists = 1; // fail
                    // The scripts request needs the convoy version from a working config, so it is
                    // skipped and marked failed to let the wait finish.
                    mScriptsExist = 1; // fail
                    checkIfCheckingDone(ctx, cb);
                } else {
                    mConfigExists = 2; // ok

                    DLog.e("BravotraSDK", "dbg: ### Convoy Version: " + sharedInstance(ctx).getConvoyVersion(ctx));

                    // Passes the version checkConfig returned, which may come straight from a
                    // fresh server response rather than from storage.
                    checkScripts(ctx, returnedConvoyVersion, new OnConfigCallback() {
                        @Override
                        public void onConfigResult(String error, String returnedValue) {
                            if (error != null) {
                                mScriptsExist = 1; // fail
                            } else {
                                mScriptsExist = 2; // ok
                            }
                            checkIfCheckingDone(ctx, cb);
                        }
                    });
                }
            }
        });

        // Starts without waiting for the config branch, so both may be in flight at once and
        // either may finish last.
        checkPublications(ctx, new OnConfigCallback() {
            @Override
            public void onConfigResult(String error, String value) {
                if (error != null) {
                    mPubsExist = 1; // fail
                } else {
                    mPubsExist = 2; // ok
                }
                checkIfCheckingDone(ctx, cb);
            }
        });
    }

    /**
     * Called at the end of both branches and returns early until no flag is 0. Example: config 2,
     * scripts 1, pubs 2 gives "no config"; all 2 gives a null error.
     */
    private void checkIfCheckingDone(final Context ctx, final OnConfigCallback cb) {
        if (mConfigExists == 0 || mPubsExist == 0 || mScriptsExist == 0) {
            return; // still not finished, wait for the other checks
        }
        if (mConfigExists == 1 || mPubsExist == 1 || mScriptsExist == 1) {
            cb.onConfigResult("no config", null);
        } else {
            cb.onConfigResult(null, null);
        }
        // Runs after the callback even on failure, so the timers keep retrying failed fetches.
        handleQueriesIfNeeded(ctx);
    }

    /**
     * Config counts as present only when both the SSP URL and the convoy version are non-empty.
     * Otherwise it fetches with a callback, which stops saveConfigJson from fetching scripts on
     * its own.
     */
    private void checkConfig(final Context ctx, final OnConfigCallback cb) {
        String sspUrl = sharedInstance(ctx).getUrlSSP(ctx);
        String convoyVersion = sharedInstance(ctx).getConvoyVersion(ctx);
        if (sspUrl != null && sspUrl.length() > 0 && convoyVersion != null && convoyVersion.length() > 0) {
            cb.onConfigResult(null, convoyVersion); // ok, nothing to do
        } else {
            TryToGetConfiguration(ctx, new OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String returnedValue) {
                    cb.onConfigResult(error, returnedValue);
                }
            });
        }
    }

    /**
     * readPublicationsJson yields an empty array for a missing or unparsable value, so either case
     * triggers a fetch.
     */
    private void checkPublications(final Context ctx, final OnConfigCallback cb) {
        JSONArray arrPubs = sharedInstance(ctx).readPublicationsJson(ctx);
        if (arrPubs.length() > 0) {
            cb.onConfigResult(null, null); // ok, nothing to do
        } else {
            TryToGetPublications(ctx, new OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String returnedValue) {
                    cb.onConfigResult(error, null);
                }
            });
        }
    }

    /**
     * Only the controller script is checked, not the tag or video scripts. convoyVersion is used
     * only when a fetch is needed.
     */
    private void checkScripts(final Context ctx, final String convoyVersion, final OnConfigCallback cb) {
        String controllerScript = sharedInstance(ctx).getControllerScript(ctx);
        if (controllerScript.length() > 0) {
            cb.onConfigResult(null, null); // ok, nothing to do
        } else {
            TryToGetScripts(ctx, convoyVersion, new OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String returnedValue) {
                    cb.onConfigResult(error, null);
                }
            });
        }
    }

    private Object GetSyncLock() {
        return latestSyncLock;
    }

    /**
     * Not reentrant: with one permit, calling any locked getter while holding it would block
     * forever. For this reason saveConfigJson reads the current version before acquiring and
     * checks the controller script after releasing. Interrupts do not cut the wait short, and the
     * result is always true.
     */
    private boolean aquireConfigLock() {

        if (configMutex == null) {
            configMutex = new Semaphore(1, true);
        }

        configMutex.acquireUninterruptibly();

        return true;
    }
    /**
     * Each call must pair with exactly one earlier aquireConfigLock, or a later acquire blocks for
     * good, or extra permits let two holders in.
     */
    private boolean releaseConfigLock() {

        if (configMutex != null) {
            configMutex.release();
        }

        return true;
    }

    /**
     * For config and then publications, a fetch is due when TTL milliseconds have passed since the
     * last request started. A due fetch is scheduled in 100 ms, otherwise for the time left.
     * Example: last 1,000,000, TTL 3,600,000, now 2,000,000 gives a delay of 2,600,000 ms. A
     * stored time of 0 always counts as expired.
     */
    private void handleQueriesIfNeeded(Context ctx) { // if values are expired - plan asap requests
        long now = System.currentTimeMillis();

        long lastTimeConfig = MFXStorage.sharedInstance(ctx).getPrefLong(PREFS_LAST_TIME_GOT_CONFIG, 0);
        long ttlConfig = getTTLConfig(ctx);
        if (now > lastTimeConfig + ttlConfig) {
            SetNextConfigPollingTrigger(ctx, 100);
        } else {
            SetNextConfigPollingTrigger(ctx, lastTimeConfig + ttlConfig - now);
        }

        long lastTimePubs = MFXStorage.sharedInstance(ctx).getPrefLong(PREFS_LAST_TIME_GOT_PUBS, 0);
        long ttlPubs = getPublicationsTTLConfig(ctx);
        // Because of short-circuiting, the force flag is read, and so cleared, only when the TTL
        // has not yet run out.
        if (now > lastTimePubs + ttlPubs || getForceUpdatePublications(ctx)) {
            SetNextPubsPollingTrigger(ctx, 100);
        } else {
            SetNextPubsPollingTrigger(ctx, lastTimePubs + ttlPubs - now);
        }
    }

    private void StopConfigPollingCounter() {
        if (mConfigPollingCounter != null) {
            mConfigPollingCounter.cancel();
            mConfigPollingCounter = null;
        }
    }
    /**
     * The tick period is a twentieth of the delay, raised to 1 ms for delays under 20. For
     * example, 100 gives 5 and 10 gives 1; onTick does nothing. onFinish fetches with a null
     * callback, which makes saveConfigJson also fetch scripts when needed.
     */
    private void SetNextConfigPollingTrigger(final Context ctx, long delay) {
        StopConfigPollingCounter();

        mConfigPollingContext = ctx;

        DLog.d("BravotraSDK", "dbg: ### Trigger next Config query for: " + delay);
        long period = delay / 20;
        if (period == 0) { period = 1; }
        mConfigPollingCounter = new CountDownTimer(delay, period) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                mConfigPollingCounter = null;
                MFXConfiguration.sharedInstance(mConfigPollingContext).TryToGetConfiguration(mConfigPollingContext, null);
            }
        };
        if (mConfigPollingCounter != null) {
            mConfigPollingCounter.start();
        }
    }

    private void StopPubsPollingCounter() {
        if (mPubsPollingCounter != null) {
            mPubsPollingCounter.cancel();
            mPubsPollingCounter = null;
        }
    }
    /**
     * Works like the config trigger, but its timer fetches publications instead.
     */
    private void SetNextPubsPollingTrigger(final Context ctx, long delay) {
        StopPubsPollingCounter();

        mPubsPollingContext = ctx;

        DLog.d("BravotraSDK", "dbg: ### Trigger next Publications query for: " + delay);
        long period = delay / 20;
        if (period == 0) { period = 1; }
        mPubsPollingCounter = new CountDownTimer(delay, period) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                mPubsPollingCounter = null;
                MFXConfiguration.sharedInstance(mPubsPollingContext).TryToGetPublications(mPubsPollingContext, null);
            }
        };
        if (mPubsPollingCounter != null) {
            mPubsPollingCounter.start();
        }
    }

    /**
     * Sends a signed GET carrying the timestamp, package name and HMAC key. Success stores the
     * values and schedules the next poll one TTL later. Failure also schedules one stored TTL
     * later, so errors are retried only at the normal pace.
     */
    private void TryToGetConfiguration(final Context ctx, final OnConfigCallback cb) {
        String url = "https://sdk.configservice.example/api/init";

        // The same timestamp is both sent and signed, so the receiver can recompute the key from
        // the query values.
        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);

        url += "?ts=" + ts;
        url += "&app_identifier=" + pkg;
        url += "&key=" + key;
        url += "&platform=android";

        DLog.d("BravotraSDK", "dbg: ### Config url: " + url);

        long now = System.currentTimeMillis();
        // Stamped when the request starts, not when it succeeds, so handleQueriesIfNeeded counts
        // the TTL from the last attempt.
        MFXStorage.sharedInstance(ctx).setPrefLong(PREFS_LAST_TIME_GOT_CONFIG, now);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null cb marks a timer-driven fetch, and only then does saveConfigJson fetch
                // scripts itself. With a callback, makeSureConfigsAreLoaded runs checkScripts
                // instead.
                String returnedConvoyVersion = saveConfigJson(ctx, response, cb == null);

                // Read after saving, so a TTL sent in this response already sets the next delay.
                SetNextConfigPollingTrigger(ctx, getTTLConfig(ctx));

                if (cb != null) {
                    cb.onConfigResult(null, returnedConvoyVersion);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### Config err: " + error.toString());

                SetNextConfigPollingTrigger(ctx, getTTLConfig(ctx));

                if (cb != null) {
                    if (error != null && error.toString() != null && error.toString().length() != 0) {
                        cb.onConfigResult(error.toString(), null);
                    } else {
                        cb.onConfigResult("unknown error", null);
                    }
                }
            }
        });
        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, jsonRequest);
    }

    /**
     * Stores the array as text for later restarts and parses it into the in-memory list for the
     * lookups. Either outcome schedules the next poll one publications TTL later.
     */
    private void TryToGetPublications(final Context ctx, final OnConfigCallback cb) {
        String url = "https://sdk.configservice.example/api/publications";

        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);

        url += "?ts=" + ts;
        url += "&platform=android";
        url += "&app_identifier=" + pkg;
        url += "&key=" + key;

        DLog.d("BravotraSDK", "dbg: ### Publications url: " + url);

        long now = System.currentTimeMillis();
        MFXStorage.sharedInstance(ctx).setPrefLong(PREFS_LAST_TIME_GOT_PUBS, now);

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The text is saved first and then parsed; both use the same response.
                savePublicationsJson(ctx, response);
                parsePublicationsJson(ctx, response);

                SetNextPubsPollingTrigger(ctx, getPublicationsTTLConfig(ctx));

                if (cb != null) {
                    cb.onConfigResult(null, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### Publications err: " + error.toString());

                SetNextPubsPollingTrigger(ctx, getPublicationsTTLConfig(ctx));

                if (cb != null) {
                    if (error != null && error.toString() != null && error.toString().length() != 0) {
                        cb.onConfigResult(error.toString(), null);
                    } else {
                        cb.onConfigResult("unknown error", null);
                    }
                }
            }
        });
        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, jsonRequest);
    }

    /**
     * Unlike the other fetches, it stamps no request time and schedules no polling. It runs only
     * from checkScripts or saveConfigJson.
     */
    private void TryToGetScripts(final Context ctx, String convoyVersion, final OnConfigCallback cb) {
        String url = "https://sdk.configservice.example/api/scripts";

        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);

        url += "?ts=" + ts;
        url += "&app_identifier=" + pkg;
        url += "&key=" + key;
        url += "&convoy_version=" + convoyVersion;
        url += "&platform=android";

        DLog.d("BravotraSDK", "dbg: ### Scripts url: " + url);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                saveScriptsJson(ctx, response);

                if (cb != null) {
                    cb.onConfigResult(null, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### Scripts err: " + error.toString());

                if (cb != null) {
                    if (error != null && error.toString() != null && error.toString().length() != 0) {
                        cb.onConfigResult(error.toString(), null);
                    } else {
                        cb.onConfigResult("unknown error", null);
                    }
                }
            }
        });
        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, jsonRequest);
    }

    // request key: URL-encoded Base64 of HMAC-SHA256 over timestamp + package name
    private String GetAsafStuff(String ts, String pkg) {
        try {
            // The secret is built fresh on every call from the three constants.
            String secret = SENTENCE_2 + "-" + SENTENCE_1 + "-" + SENTENCE_3;

            // Timestamp and package name are joined with no separator, so "1000" and "a.b" give
            // "1000a.b".
            String message = ts + pkg;

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            // getBytes uses the platform default charset, which is UTF-8 on Android. NO_WRAP keeps
            // newlines out of the Base64 text, and URL encoding then escapes its '+', '/' and '='.
            String hash = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP);
            return URLEncoder.encode(hash, "UTF-8");
        } catch (Exception ex) {
            // Any exception gives null, and the callers' string concatenation then sends the text
            // "null" as the key.
            return null;
        }
    }

    /**
     * Writes every field under the lock. An exception stops the remaining writes but is swallowed,
     * so the lock is still released. Returns the stored convoy version, or "" if an exception came
     * before it was read.
     */
    private String saveConfigJson(Context ctx, JSONObject response, boolean andTryScriptsIfNeeded) {
        DLog.d("BravotraSDK", "dbg: ### Config resp: " + response.toString());

        // Read before aquireConfigLock because getConvoyVersion takes the same non-reentrant lock.
        String currConvoyVersion = getConvoyVersion(ctx);
        String convoy_version = "";

        aquireConfigLock();
        try {

            String app_identifier = response.optString(MFXUtils.validateName(response, APP_IDENTIFIER));
            if (app_identifier != null) {
                MFXStorage.sharedInstance(ctx).setPrefString(APP_IDENTIFIER, app_identifier);
            }

            String ssp_url = response.optString(MFXUtils.validateName(response, SSP_URL));
            if (ssp_url != null) {
                MFXStorage.sharedInstance(ctx).setPrefString(SSP_URL, ssp_url);
            }

            String dmp_url = response.optString(MFXUtils.validateName(response, DMP_URL));
            if (dmp_url != null) {
                MFXStorage.sharedInstance(ctx).setPrefString(DMP_URL, dmp_url);
            }

            String convoy_url = response.optString(MFXUtils.validateName(response, CONVOY_URL));
            if (convoy_url != null) {
                MFXStorage.sharedInstance(ctx).setPrefString(CONVOY_URL, convoy_url);
            }

            convoy_version = response.optString(MFXUtils.validateName(response, CONVOY_VERSION));
            if (convoy_version != null) {
                MFXStorage.sharedInstance(ctx).setPrefString(CONVOY_VERSION, convoy_version);
            }

            String reporting_server_url = response.optString(MFXUtils.validateName(response, REPORTING_SERVER_URL));
            if (reporting_server_url != null) {
                MFXStorage.sharedInstance(ctx).setPrefString(REPORTING_SERVER_URL, reporting_server_url);
            }

            int refreshRate = -1;
            // has() checks the plain key name, and the stored refresh rate is left unchanged when
            // the field is absent.
            if (response.has(REFRESH_RATE)) {
                refreshRate = response.optInt(MFXUtils.validateName(response, REFRESH_RATE));
                MFXStorage.sharedInstance(ctx).setPrefInt(REFRESH_RATE, refreshRate);
            }

            // A missing TTL keeps the stored one, or the one-hour default of getTTLConfig.
            long ttl = response.optLong(MFXUtils.validateName(response, "TTL"), MFXStorage.sharedInstance(ctx).getPrefLong(TTL, DateUtils.HOUR_IN_MILLIS));
            MFXStorage.sharedInstance(ctx).setPrefLong(TTL, ttl);

            // optLong gives 0 for an absent field, so the fallback applies. Example: no
            // PUBLICATIONS_TTL with TTL 600000 stores 600000.
            long pubs_ttl = response.optLong(MFXUtils.validateName(response, PUBS_TTL));
            if (pubs_ttl <= 0) {
                pubs_ttl = ttl;
            }
            MFXStorage.sharedInstance(ctx).setPrefLong(PUBS_TTL, pubs_ttl);

            long scripts_ttl = response.optLong(MFXUtils.validateName(response, SCRIPTS_TTL));
            if (scripts_ttl <= 0) {
                scripts_ttl = ttl;
            }
            MFXStorage.sharedInstance(ctx).setPrefLong(SCRIPTS_TTL, scripts_ttl);

            long new_config_ts = response.optLong(MFXUtils.validateName(response, CONFIGURATION_TS));
            MFXStorage.sharedInstance(ctx).setPrefLong(CONFIGURATION_TS, new_config_ts);

            long new_pubs_ts = response.optLong(MFXUtils.validateName(response, PUBLICATIONS_TS));
            MFXStorage.sharedInstance(ctx).setPrefLong(PUBLICATIONS_TS, new_pubs_ts);

            // optBoolean gives false for an absent field, so a response without the flag clears
            // all three copies.
            boolean force_update = response.optBoolean(MFXUtils.validateName(response, FORCE_UPDATE));
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE, force_update);
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_PUBS, force_update);
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_SCRIPTS, force_update);

            boolean kill_switch = response.optBoolean(MFXUtils.validateName(response, KILL_SWITCH));
            MFXStorage.sharedInstance(ctx).setPrefBool(KILL_SWITCH, kill_switch);

            boolean use_dmp = response.optBoolean(MFXUtils.validateName(response, USE_DMP));
            MFXStorage.sharedInstance(ctx).setPrefBool(USE_DMP, use_dmp);

        } catch (Exception ignored){}
        // Runs after the catch, so the permit is returned even when a write threw.
        releaseConfigLock();

        if (andTryScriptsIfNeeded) {
            // Scripts are refetched when the controller script is empty, when the version differs
            // ignoring case (e.g. "1.2" vs "1.3"), or when the scripts force flag is set. The flag
            // is read, and cleared, only if the first two tests are false.
            if (getControllerScript(ctx).length() == 0 || !currConvoyVersion.equalsIgnoreCase(convoy_version) || getForceUpdateScripts(ctx)) {
                TryToGetScripts(ctx, convoy_version, null);
            }
        }

        return convoy_version;
    }

    private void savePublicationsJson(Context ctx, JSONArray response) {
        DLog.d("BravotraSDK", "dbg: ### Publications resp: " + response.toString());

        aquireConfigLock();
        try {
            MFXStorage.sharedInstance(ctx).setPrefString(PUBLICATIONS_ARRAY, response.toString());
        } catch (Exception ignored){}
        releaseConfigLock();
    }

    /**
     * Only the preference read is locked; parsing happens after the release. A missing value
     * defaults to "[]", and bad JSON leaves the empty array.
     */
    private JSONArray readPublicationsJson(Context ctx) {

        aquireConfigLock();
        String publicationsStr = MFXStorage.sharedInstance(ctx).getPrefString(PUBLICATIONS_ARRAY, "[]");
        releaseConfigLock();

        JSONArray arrPubs = new JSONArray();
        try {
            arrPubs = new JSONArray(publicationsStr);
        } catch (JSONException ignored){}

        return arrPubs;
    }

    /**
     * Clears the list first. An element that is not a JSON object throws, which stops the loop and
     * keeps only the entries before it.
     */
    private void parsePublicationsJson(Context ctx, JSONArray arrPubs) {

        mArrPublications.clear();
        try {
            if (arrPubs != null && arrPubs.length() > 0) {
                int tot = arrPubs.length();
                for (int i = 0; i < tot; i++) {

                    JSONObject jsonRec = arrPubs.getJSONObject(i);
                    mArrPublications.add(jsonRec);
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * Returns the open_in_external value of the first record whose invh matches ignoring case and
     * that has a features object. A match without features lets the scan go on, and no match gives
     * false.
     */
    public boolean openInExternal(String in_invh) {
        if (mArrPublications != null && mArrPublications.size() > 0) {

            for (JSONObject rec : mArrPublications) {
                if (rec != null) {
                    String invh = MFXUtils.getStringFromDict(rec, "invh");
                    if (invh != null && invh.equalsIgnoreCase(in_invh)) {
                        JSONObject features = MFXUtils.getDictFromDict(rec, "features");
                        if (features != null) {
                            return MFXUtils.getBoolFromDict(features, "open_in_external");
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the refresh rate of the first matching record that has one, or -1. A match without
     * the field does not end the scan.
     */
    public int getPublicationRefreshPeriod(String in_invh) {
        if (mArrPublications != null && mArrPublications.size() > 0) {

            for (JSONObject rec : mArrPublications) {
                if (rec != null) {
                    String invh = MFXUtils.getStringFromDict(rec, "invh");
                    if (invh != null && invh.equalsIgnoreCase(in_invh)) {

                        if (rec.has(REFRESH_RATE)) {
                            return MFXUtils.getIntFromDict(rec, REFRESH_RATE);
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the very object held in the list, so changes made to it show up in later lookups.
     */
    public JSONObject getPublicationForInvh(String in_invh) {
        if (mArrPublications != null && mArrPublications.size() > 0) {

            for (JSONObject rec : mArrPublications) {
                if (rec != null) {
                    String invh = MFXUtils.getStringFromDict(rec, "invh");
                    if (invh != null && invh.equalsIgnoreCase(in_invh)) {
                        return rec;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The controller script is read without a fallback, so an absent field stores "" and makes
     * checkScripts fetch again next time. The tag and video scripts use a null fallback, so an
     * absent field keeps the stored one.
     */
    private void saveScriptsJson(Context ctx, JSONObject response) {

        aquireConfigLock();
        try {

            String controller_html = response.optString(MFXUtils.validateName(response, CONTROLLER_HTML));
            if (controller_html != null) {
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got controller OK");
                MFXStorage.sharedInstance(ctx).setPrefString(CONTROLLER_HTML, controller_html);
            }

            String tag_html = response.optString(MFXUtils.validateName(response, TAG_HTML), null);
            if (tag_html != null) {
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got tag.html OK");
                MFXStorage.sharedInstance(ctx).setPrefString(TAG_HTML, tag_html);
            }

            String video_html = response.optString(MFXUtils.validateName(response, VIDEO_HTML), null);
            if (video_html != null) {
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got video.html OK");
                MFXStorage.sharedInstance(ctx).setPrefString(VIDEO_HTML, video_html);
            }

        } catch (Exception ignored){}
        releaseConfigLock();
    }

    /**
     * Each getter holds the lock only for its single preference read, and an unset value reads as
     * "".
     */
    public String getControllerScript(Context ctx) {
        aquireConfigLock();
        String res = MFXStorage.sharedInstance(ctx).getPrefString(CONTROLLER_HTML, "");
        releaseConfigLock();
        return res;
    }

    public String getTagScript(Context ctx) {
        aquireConfigLock();
        String res = MFXStorage.sharedInstance(ctx).getPrefString(TAG_HTML, "");
        releaseConfigLock();
        return res;
    }

    public String getVideoScript(Context ctx) {
        aquireConfigLock();
        String res = MFXStorage.sharedInstance(ctx).getPrefString(VIDEO_HTML, "");
        releaseConfigLock();
        return res;
    }

    /**
     * An unset URL reads as "", which checkConfig treats the same as a missing configuration.
     */
    protected String getUrlSSP(Context ctx) {
        aquireConfigLock();
        String res = MFXStorage.sharedInstance(ctx).getPrefString(SSP_URL, "");
        releaseConfigLock();
        return res;
    }

    public String getUrlDMP(Context ctx) {
        aquireConfigLock();
        String res = MFXStorage.sharedInstance(ctx).getPrefString(DMP_URL, "");
        releaseConfigLock();
        return res;
    }

    protected String getConvoySSP(Context ctx) {
        aquireConfigLock();
        String res = MFXStorage.sharedInstance(ctx).getPrefString(CONVOY_URL, "");
        releaseConfigLock();
        return res;
    }

    protected String getConvoyVersion(Context ctx) {
        aquireConfigLock();
        String res = MFXStorage.sharedInstance(ctx).getPrefString(CONVOY_VERSION, "");
        releaseConfigLock();
        return res;
    }

    protected String getUrlReportingServer(Context ctx) {
        aquireConfigLock();
        String res = MFXStorage.sharedInstance(ctx).getPrefString(REPORTING_SERVER_URL, "");
        releaseConfigLock();
        return res;
    }

    /**
     * TTLs are milliseconds, passed directly as CountDownTimer delays; unset values default to one
     * hour.
     */
    protected long getTTLConfig(Context ctx) {
        aquireConfigLock();
        long res = MFXStorage.sharedInstance(ctx).getPrefLong(TTL, DateUtils.HOUR_IN_MILLIS);
        releaseConfigLock();
        return res;
    }

    protected long getPublicationsTTLConfig(Context ctx) {
        aquireConfigLock();
        long res = MFXStorage.sharedInstance(ctx).getPrefLong(PUBS_TTL, DateUtils.HOUR_IN_MILLIS);
        releaseConfigLock();
        return res;
    }

    protected long getScriptsTTLConfig(Context ctx) {
        aquireConfigLock();
        long res = MFXStorage.sharedInstance(ctx).getPrefLong(SCRIPTS_TTL, DateUtils.HOUR_IN_MILLIS);
        releaseConfigLock();
        return res;
    }

    /**
     * Defaults to 10 when no config response has set a refresh rate.
     */
    public int getRefreshRateConfig(Context ctx) {
        aquireConfigLock();
        int res = MFXStorage.sharedInstance(ctx).getPrefInt(REFRESH_RATE, 10);
        releaseConfigLock();
        return res;
    }

    /**
     * Unlike the publications and scripts flags, reading this one does not clear it.
     */
    protected boolean getForceUpdate(Context ctx) {
        aquireConfigLock();
        boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE, false);
        releaseConfigLock();
        if (res) {
            Log.e("BravotraSDK", "dbg: ### FORCE_UPDATE ###");
        }
        return res;
    }

    /**
     * Reads and clears the flag in one locked step, so after a config save only the first caller
     * sees true.
     */
    protected boolean getForceUpdatePublications(Context ctx) {
        aquireConfigLock();
        boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE_PUBS, false);
        MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_PUBS, false);
        releaseConfigLock();
        if (res) {
            Log.e("BravotraSDK", "dbg: ### FORCE_UPDATE_PUBS ###");
        }
        return res;
    }

    /**
     * Read and cleared in one locked step, like the publications flag.
     */
    protected boolean getForceUpdateScripts(Context ctx) {
        aquireConfigLock();
        boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE_SCRIPTS, false);
        MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_SCRIPTS, false);
        releaseConfigLock();
        if (res) {
            Log.e("BravotraSDK", "dbg: ### FORCE_UPDATE_SCRIPTS ###");
        }
        return res;
    }

    protected boolean getKillSwitch(Context ctx) {
        aquireConfigLock();
        boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(KILL_SWITCH, false);
        releaseConfigLock();
        return res;
    }

    // shared prefs
    private static final String PREFS_LAST_TIME_GOT_CONFIG = "prefsLastTimeGotConfig";
    /**
     * Both hold System.currentTimeMillis() at the start of the last config or publications
     * request.
     */
    private static final String PREFS_LAST_TIME_GOT_PUBS = "prefsLastTimeGotPubs";


    /**
     * error is null on success. returnedValue carries the convoy version on the config paths and
     * null elsewhere.
     */
    public interface OnConfigCallback {
        void onConfigResult(String error, String returnedValue);
    }

}
