/*
 * Holds one Volley request queue for the process, built from the application context on the first
 * sharedInstance call. Every later caller adds to that same queue, whatever context it passes.
 */
package com.bravotra.android.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Keeps the SDK's single Volley request queue.
 */
public class Networking {

    private static Networking instance = null;

    private final RequestQueue mQueue;

    private Networking(Context ctx) {
        mQueue = Volley.newRequestQueue(ctx.getApplicationContext());
    }

    public static synchronized Networking sharedInstance(Context ctx) {
        if (instance == null) {
            instance = new Networking(ctx);
        }
        return instance;
    }

    /**
     * The ctx argument is not used; the request is only enqueued, and Volley then sends it and
     * calls its listeners.
     */
    public <T> void StartVolleyRequest(Context ctx, Request<T> request) {
        mQueue.add(request);
    }
}
