/*
 * Volley error callback for one network check. It logs the error message and passes the owner's
 * context, the URL and the scheme to LauncherMessages.reportNetworkFailure. It keeps the URL so
 * that the report names which of the two checks failed.
 */
package com.netease.nemu_android_launcher.utils;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.nemu_android_launcher.network.LauncherMessages;

class PingErrorListener implements Response.ErrorListener {
    final NetworkChecker owner;
    final String scheme;
    final String url;

    PingErrorListener(NetworkChecker networkChecker, String scheme, String url) {
        owner = networkChecker;
        this.scheme = scheme;
        this.url = url;

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d(NetworkChecker.TAG, scheme + " is failure, so tell the player, and the error is: " + error.getMessage());
        LauncherMessages.reportNetworkFailure(owner.context, url, scheme);
    }
}
