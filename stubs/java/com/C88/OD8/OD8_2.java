/*
 * Plain stand-in for the analytics agent (its log lines call it FlurryAgent). It sends nothing: it
 * keeps the version, the key and whether a session is active, which is all the service asks of it.
 */
package com.C88.OD8;

import android.content.Context;

public class OD8_2 {
    static String version;
    static String apiKey;
    static boolean sessionActive;

    /** Sets the version reported with each session. */
    public static void OD8(String appVersion) {
        version = appVersion;
    }

    /** Sets the agent up with an API key. */
    public static void OD8(Context context, String key) {
        apiKey = key;
    }

    /** Starts a session. */
    public static void OD8(Context context) {
        sessionActive = true;
    }

    /** Ends the session. */
    public static void C88(Context context) {
        sessionActive = false;
    }

    /** Tells whether a session is active. */
    public static boolean OD8() {
        return sessionActive;
    }
}
