/*
 * Sends launcher events to MumuReporter.channelUrl as JSON POSTs on the shared RequestManager
 * queue. Every message uses the same envelope: a fresh random UUID as id, a fixed sender, a type
 * naming the event, and a body. No listeners are given, so replies are ignored, and JSON errors
 * are only printed.
 */
package com.netease.nemu_android_launcher.network;

import android.content.Context;

import com.android.volley.Request;
import com.netease.upload.MumuReporter;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherMessages {

    /**
     * body here is the plain name string, and the extra fields sit beside it in the envelope
     * rather than inside body.
     */
    public static void reportCurrentApp(Context context, String name, String extra, String extra_name, int extra_taskId) {
        try {
            JSONObject data = new JSONObject();
            data.put("id", UUID.randomUUID().toString());
            data.put("sender", "nemu-android-launcher");
            data.put("type", "cur_app_name");
            data.put("body", name);
            data.put("extra", extra);
            data.put("extra_name", extra_name);
            data.put("extra_taskId", extra_taskId);

            JsonPostRequest request = new JsonPostRequest(Request.Method.POST, MumuReporter.channelUrl, data, null, null);

            RequestManager.getInstance(context).enqueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The nested body always reports result "failure", together with the uri and protocol given.
     */
    public static void reportNetworkFailure(Context context, String uri, String protocol) {
        try {
            JSONObject data = new JSONObject();
            data.put("id", UUID.randomUUID().toString());
            data.put("sender", "nemu-android-launcher");
            data.put("type", "network_check");
            JSONObject body = new JSONObject();
            body.put("result", "failure");
            body.put("uri", uri);
            body.put("protocol", protocol);
            data.put("body", body);

            JsonPostRequest request = new JsonPostRequest(Request.Method.POST, MumuReporter.channelUrl, data, null, null);

            RequestManager.getInstance(context).enqueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removeSymbolicLink(Context context, String symbolicLink, String packageName) {
        sendSymbolicLink(context, symbolicLink, packageName, "delete");
    }

    /**
     * body carries the link name, the command and the package name; in this class the only caller
     * is removeSymbolicLink, which passes "delete".
     */
    private static void sendSymbolicLink(Context context, String symbolicLink, String packageName, String command) {
        try {
            JSONObject data = new JSONObject();
            data.put("id", UUID.randomUUID().toString());
            data.put("sender", "nemu-android-launcher");
            data.put("type", "symbolic_link");
            JSONObject body = new JSONObject();
            body.put("name", symbolicLink);
            body.put("command", command);
            body.put("packageName", packageName);
            data.put("body", body);

            JsonPostRequest request = new JsonPostRequest(Request.Method.POST, MumuReporter.channelUrl, data, null, null);

            RequestManager.getInstance(context).enqueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
