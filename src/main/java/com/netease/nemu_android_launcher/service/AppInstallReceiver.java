/*
 * Relays an install broadcast to the owning service: it reads the package name, app name and APK
 * path extras and passes all three to the service's logEventWithParam.
 */
package com.netease.nemu_android_launcher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AppInstallReceiver extends BroadcastReceiver {

    final AppService appService; 
    
    AppInstallReceiver(AppService service) {
        appService = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = intent.getStringExtra("packageName");
        String label = intent.getStringExtra("appName");
        String path = intent.getStringExtra("apkPath");
        appService.logEventWithParam(pkg, label, path);
    }

}
