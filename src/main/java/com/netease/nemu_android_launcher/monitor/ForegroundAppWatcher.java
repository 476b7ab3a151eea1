/*
 * Polls every 500 ms for the package now in the foreground and broadcasts a PACKAGE_ACTIVATED
 * intent when it changes. The constructor caches the ActivityManager and a single Intent. run
 * reuses that Intent, overwriting its package data and id extra before each send through the
 * application context held by ContextThread. Before Lollipop the package and task id come from the
 * top running task; from Lollipop on, the first foreground process name is used and the id stays
 * -1. stopWatching clears a volatile flag that run reads once per pass, so the loop ends after at
 * most one more sleep.
 */
package com.netease.nemu_android_launcher.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.netease.nemu_android_launcher.monitor.core.ContextThread;

import java.util.List;

public class ForegroundAppWatcher extends ContextThread {

    private String lastPackage = "";
    private ActivityManager activityManager;
    private Intent intent;
    private volatile boolean running;

    public ForegroundAppWatcher(Context ctx) {
        super(ctx);
        activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        intent = new Intent("com.netease.nemu_android_launcher.action.PACKAGE_ACTIVATED");
        running = true;
    }

    public void stopWatching() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            String packageName = "";
            int taskId = -1;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo runningTaskInfo = task.get(0);
                    packageName = runningTaskInfo.topActivity.getPackageName();
                    taskId = runningTaskInfo.id;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The list may be null, and its first entry need not be in the foreground.
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                for (int i = 0; appProcesses != null && i < appProcesses.size(); i++) {
                    if (appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        packageName = appProcesses.get(i).processName;
                        break;
                    }
                }
            }
            // The comparison ignores case and lastPackage starts empty, so nothing is sent while
            // no package is found at start. A later empty result after a real package does
            // broadcast, with data "package:".
            if (!lastPackage.equalsIgnoreCase(packageName)) {
                lastPackage = packageName;
                intent.setData(Uri.parse("package:" + packageName));
                intent.putExtra("id", taskId);
                context.sendBroadcast(intent);
            }
            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
