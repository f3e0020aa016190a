/*
 * Builds one Volley queue on the first getInstance call and hands the same instance to every later
 * caller. The context passed after the first call is ignored.
 */
package com.qualelix.sgengage.Utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one RequestQueue the screens share, built on the application context.
 */
public class VolleyHandler {

    private static VolleyHandler instance;
    private RequestQueue requestQueue;

    private VolleyHandler(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized, so two threads calling at once cannot build two queues.
     */
    public static synchronized VolleyHandler getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyHandler(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
