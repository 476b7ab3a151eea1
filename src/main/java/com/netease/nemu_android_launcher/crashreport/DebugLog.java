/*
 * Sends debug messages to Log.d only while the static enabled flag is true; the flag starts as
 * false.
 */
package com.netease.nemu_android_launcher.crashreport;

import android.util.Log;

public class DebugLog {
    private static boolean enabled = false;

    public static void logDebug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
