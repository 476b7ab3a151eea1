/*
 * Volley JSON request whose headers hold only Accept: application/json; despite the name, the HTTP
 * method is whatever the caller passes in.
 */
package com.netease.nemu_android_launcher.network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class JsonPostRequest extends JsonObjectRequest {

    JsonPostRequest(int method, String url, JSONObject body, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map getHeaders() {
        HashMap headers = new HashMap();
        headers.put("Accept", "application/json");
        return headers;
    }

}
