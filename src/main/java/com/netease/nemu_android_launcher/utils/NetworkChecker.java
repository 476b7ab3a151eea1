/*
 * Background thread that waits 15 seconds, then sends a plain HTTP GET and then an HTTPS GET to a
 * fixed public site through the shared RequestManager queue. PingSuccessListener only logs
 * success. PingErrorListener reports any failure with its URL and scheme. Both requests are queued
 * back to back, so their callbacks may come back in either order.
 */
package com.netease.nemu_android_launcher.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.netease.nemu_android_launcher.monitor.core.ContextThread;
import com.netease.nemu_android_launcher.network.RequestManager;

public class NetworkChecker extends ContextThread {
    static final String TAG = NetworkChecker.class.getName();

    public NetworkChecker(Context context) {
        super(context);
    }

    private void checkHttps() {
        String checkUrl = "https://www.baidu.com";
        final String scheme = "https";
        checkUrl(checkUrl, scheme);
    }

    private void checkHttp() {
        String checkUrl = "http://www.baidu.com";
        final String scheme = "http";
        checkUrl(checkUrl, scheme);
    }

    private void checkUrl(String checkUrl, final String scheme) {
        Log.d(TAG, scheme + " is start checking " + checkUrl);

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                checkUrl,
                new PingSuccessListener(this, scheme),
                new PingErrorListener(this, scheme, checkUrl));

        RequestManager.getInstance(context).enqueue(stringRequest);
    }

    @Override
    public void run() {
        super.run();
        try {
            // If the sleep is interrupted, the stack trace is logged and the checks still run at
            // once.
            sleep(15000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        checkHttp();
        checkHttps();
    }
}
