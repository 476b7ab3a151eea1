/*
 * One Volley queue shared by the network classes. getInstance stores the caller's application
 * context and returns NetworkHolder.instance. That instance is built when NetworkHolder first
 * loads, from appContext as it is at that moment, so contexts passed later do not change the
 * queue.
 */
package com.netease.nemu_android_launcher.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    static Context appContext;

    private final RequestQueue requestQueue;

    /**
     * Every try waits 10 s, because a multiplier of 1.0 keeps the timeout unchanged; with 3
     * retries that makes up to 4 attempts.
     */
    private final RetryPolicy retryPolicy = new DefaultRetryPolicy(
            10000, // timeout, ms
            3, // max retries
            1.0f // back-off multiplier
    );

    RequestManager(Context context) {
        this.requestQueue = Volley.newRequestQueue(context);
    }

    public static RequestManager getInstance(Context context) {
        appContext = context.getApplicationContext();
        return NetworkHolder.instance;
    }

    public void cancelAll() {
        // Since enqueue gives every request this tag, all pending requests are cancelled.
        this.requestQueue.cancelAll("tag");
    }

    public void enqueue(Request request) {
        request.setTag("tag");
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

}
