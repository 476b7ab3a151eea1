/*
 * Reports app installs, uninstalls and already-installed apps to the player as JSON POSTs. Each
 * public method builds a flat JSONObject and passes it to post, which queues it on the shared
 * RequestManager. The base URL is read once, when the class loads, from the nemu.player.url system
 * property.
 */
package com.netease.nemu_android_launcher.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Log;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallReporter {

    private static final String logTag = AppInstallReporter.class.getName();

    // The player's address; the nemu.player.url property points it elsewhere.
    private static final String playerUrl = SystemProperties.get("nemu.player.url", "http://10.0.2.2:16361");

    // send to http://10.0.2.2:16361/statusOfInstallApp
    public static void reportInstallStatus(Context context, String apkPath, int result) {
        // If the APK cannot be parsed, name and package both fall back to apkPath and version
        // stays empty, so a report with the given result code is still sent.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
        String appName = apkPath, packageName = apkPath, appVersion = "";
        if (packageInfo != null) {
            // The source paths are pointed at the archive so that loadLabel can read the label
            // from the APK's own resources.
            packageInfo.applicationInfo.sourceDir = apkPath;
            packageInfo.applicationInfo.publicSourceDir = apkPath;
            appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            packageName = packageInfo.packageName;
            appVersion = packageInfo.versionName;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", appName);
            jsonObject.put("package", packageName);
            jsonObject.put("version", appVersion);
            jsonObject.put("code", result);
            post(context, playerUrl + "/statusOfInstallApp", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // send to http://10.0.2.2:16361/uninstallApp
    public static void reportUninstall(Context context, String packageName, String appName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", appName);
            jsonObject.put("package", packageName);
            post(context, playerUrl + "/uninstallApp", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // send to http://10.0.2.2:16361/statusOfInstallApp
    public static void reportInstalledApp(Context context, String packageName, String appName, String appVersion) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", appName);
            jsonObject.put("package", packageName);
            jsonObject.put("version", appVersion);
            // Already-installed apps are sent with code 0 to the same endpoint that
            // reportInstallStatus uses.
            jsonObject.put("code", 0);
            post(context, playerUrl + "/statusOfInstallApp", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void post(Context context, String url, JSONObject jsonObject) {
        // Both listeners are null, so the reply, and any error left after retries, is ignored.
        JsonPostRequest request = new JsonPostRequest(Request.Method.POST, url, jsonObject, null, null);
        Log.d(logTag, "send to: " + url + " with info: " + jsonObject);
        RequestManager.getInstance(context).enqueue(request);
    }

}
