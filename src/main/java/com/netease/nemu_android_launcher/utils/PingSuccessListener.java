/*
 * Volley success callback that only logs which scheme succeeded. The response body is ignored.
 */
package com.netease.nemu_android_launcher.utils;

import android.util.Log;

import com.android.volley.Response;

class PingSuccessListener implements Response.Listener<String> {
    final NetworkChecker owner;
    final String scheme;

    PingSuccessListener(NetworkChecker owner, String scheme) {
        this.owner = owner;
        this.scheme = scheme;
    }

    @Override
    public void onResponse(String response) {
        Log.d(NetworkChecker.TAG, scheme + " is success");
    }
}
