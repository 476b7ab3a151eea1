/*
 * Thread base that keeps the application context of the given Context in a public field.
 */
package com.netease.nemu_android_launcher.monitor.core;

import android.content.Context;

public abstract class ContextThread extends Thread {

    public Context context;

    public ContextThread(Context context) {
        this.context = context.getApplicationContext();
    }

}
