/*
 * Serves as the base for tasks the SDK posts: subclasses put their work in bravoTraRun, and the
 * final run wraps it. Any Throwable, Errors included, is logged and added as a "crash" event to
 * the shared report buffer instead of reaching the thread running the task.
 */
package com.bravotra.android.core.utils;

import android.content.Context;
import android.util.Log;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.logging.ReportsQueueManager;

/**
 * Work the SDK posts to a handler. A crash inside it is reported and swallowed, so it never ends
 * the app.
 */
public abstract class BravoTraRunnable implements Runnable {

    protected final Context mContext;

    public BravoTraRunnable(Context context) {
        mContext = context;
    }

    public abstract void bravoTraRun();

    @Override
    public final void run() {
        try {
            bravoTraRun();
        } catch (Throwable t) {
            Log.e(DLog.MAIN_TAG, "### SDK task crashed: " + t);
            // getLineNumber reports the line of this call inside run, not the line where the crash
            // happened.
            ReportsQueueManager.getInstance().addEventLog("crash: " + t, "sdk", ReportsQueueManager.getLineNumber());
        }
    }
}
