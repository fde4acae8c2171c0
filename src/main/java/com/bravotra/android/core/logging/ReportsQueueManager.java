/*
 * Buffers JSON event records in memory in a process-wide object and posts them as one JSON array
 * through the shared Volley queue. initAnalyticsSession starts a new session id and empties the
 * buffer, addEventLog appends a record tagged with that session, and updateFlags reads the send
 * switch from an ad response. Every mutating method is synchronized, so a flush always takes the
 * whole buffer and swaps in an empty one.
 */
package com.bravotra.android.core.logging;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bravotra.android.core.Constants;
import com.bravotra.android.core.Networking;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the event logs of the current analytics session. They are sent to the logs path once an
 * ad response turns the analytics flag on, and as they come while it stays on.
 */
public class ReportsQueueManager {

    private static ReportsQueueManager instance = null;

    /**
     * Null until initAnalyticsSession runs, and sendLogs does nothing while it is null; records
     * added before the first session wait in the buffer until that call clears it.
     */
    private Context mContext = null;
    private String mSession = null;
    private String mInvh = null;
    private boolean mSendLogs = false;
    private JSONArray mLogs = new JSONArray();

    public static synchronized ReportsQueueManager getInstance() {
        if (instance == null) {
            instance = new ReportsQueueManager();
        }
        return instance;
    }

    /**
     * adType is not stored; each record carries the adType passed to addEventLog instead.
     */
    public synchronized void initAnalyticsSession(Context ctx, String invh, String adType) {
        mContext = ctx.getApplicationContext();
        mSession = UUID.randomUUID().toString();
        mInvh = invh;
        // A new session drops any unsent records of the previous one.
        mLogs = new JSONArray();
    }

    public synchronized void addEventLog(String message, String adType, int line) {
        try {
            JSONObject log = new JSONObject();
            // Before any session, session and invh are null, and JSONObject.put with a null value
            // leaves the key out of the record.
            log.put("session", mSession);
            log.put("invh", mInvh);
            log.put("ad_type", adType);
            log.put("message", message);
            log.put("line", line);
            log.put("ts", System.currentTimeMillis());
            mLogs.put(log);
        } catch (JSONException ignored) {
        }
        // While sending is on, each record is posted at once as a one-element array.
        if (mSendLogs) {
            sendLogs();
        }
    }

    /**
     * "1" under the analytics key of the ad response turns sending on; anything else turns it off.
     */
    public synchronized void updateFlags(String adResponse) {
        try {
            // optString gives "" for a missing key, so a missing key turns sending off, and so
            // does an unparsable response; a numeric 1 also counts, because optString turns it
            // into "1".
            mSendLogs = "1".equals(new JSONObject(adResponse).optString(Constants.BRAVOTRA_ANALYTICS));
        } catch (Exception e) {
            mSendLogs = false;
        }
        // Turning sending on flushes everything buffered so far in one request.
        if (mSendLogs) {
            sendLogs();
        }
    }

    /**
     * The line of the code that calls this.
     */
    public static int getLineNumber() {
        // Frame positions differ between runtimes, so the method searches for its own frame by
        // name instead of using a fixed index, and the next frame is the caller's; -1 when no
        // match is found.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < trace.length - 1; i++) {
            if (trace[i].getMethodName().equals("getLineNumber") && trace[i].getClassName().equals(ReportsQueueManager.class.getName())) {
                return trace[i + 1].getLineNumber();
            }
        }
        return -1;
    }

    private void sendLogs() {
        if (mContext == null || mLogs.length() == 0) {
            return;
        }
        // The listeners are null, so the response and any error are ignored, and a failed post is
        // not retried.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, Constants.SERVER_URL + Constants.LOGS_AND_ERRORS_PATH, mLogs, null, null);
        Networking.sharedInstance(mContext).StartVolleyRequest(mContext, request);
        // A new array replaces the old one rather than clearing it, because the queued request
        // still holds the old one as its body.
        mLogs = new JSONArray();
    }
}
