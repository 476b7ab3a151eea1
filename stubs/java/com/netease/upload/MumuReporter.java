/*
 * Stand-in for com.netease.upload.MumuReporter, the maker's reporting library, which no registry
 * serves. It holds only the members the service calls; each one posts what its caller hands it to
 * the player's channel as a JSON message, in the form LauncherMessages uses.
 */
package com.netease.upload;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.netease.nemu_android_launcher.network.RequestManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MumuReporter {

    /**
     * The player's message channel, under the address the nemu.player.url property names.
     */
    public static final String channelUrl = SystemProperties.get("nemu.player.url", "http://10.0.2.2:16361") + "/channel";

    public static void reportUninstall(Context context, String packageName, String appLabel) {
        send(context, "uninstall", app(packageName, appLabel));
    }

    public static void reportDiskUsage(Context context) {
        String data = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(data);
        JSONObject body = new JSONObject();
        try {
            body.put("path", data);
            body.put("total", stat.getTotalBytes());
            body.put("available", stat.getAvailableBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(context, "disk_usage", body);
    }

    public static void dumpLogcat(Context context, String packageName, String appLabel) {
        send(context, "app_launch", app(packageName, appLabel));
    }

    public static void reportExit(Context context, String packageName, String appLabel, long duration) {
        send(context, "app_exit", app(packageName, appLabel, "duration", duration));
    }

    public static void uploadCrashLog(Context context, String packageName, String appLabel, long duration, File file) {
        String log = null;
        try {
            log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        send(context, "crash_log", app(packageName, appLabel, "duration", duration, "file", file.getPath(), "log", log));
    }

    public static void reportEvent(Context context, String name, String appLabel, String detail) {
        send(context, "event", app(name, appLabel, "detail", detail));
    }

    /** The app's package and name, then the given keys and values. */
    private static JSONObject app(String packageName, String appLabel, Object... more) {
        JSONObject body = new JSONObject();
        try {
            body.put("package", packageName);
            body.put("name", appLabel);
            for (int i = 0; i < more.length; i += 2) {
                body.put((String) more[i], more[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    private static void send(Context context, String type, JSONObject body) {
        try {
            JSONObject data = new JSONObject();
            data.put("id", UUID.randomUUID().toString());
            data.put("sender", "nemu-android-launcher");
            data.put("type", type);
            data.put("body", body);
            RequestManager.getInstance(context).enqueue(
                    new JsonObjectRequest(Request.Method.POST, channelUrl, data, null, null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
