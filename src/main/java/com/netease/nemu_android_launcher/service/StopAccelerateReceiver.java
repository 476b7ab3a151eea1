/*
 * Turns the stop-accelerate broadcast into a call to the service's onAppStopped with the
 * package_name extra; the action must match exactly, and any other action is ignored.
 */
package com.netease.nemu_android_launcher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StopAccelerateReceiver extends BroadcastReceiver {
    
    final AppService appService; 
    
    StopAccelerateReceiver(AppService service) {
        appService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("uu.intent.action.STOP_ACCELERATE".equals(action)) {
            appService.onAppStopped(intent.getStringExtra("package_name"));
        }
    }
}
