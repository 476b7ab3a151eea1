/*
 * Forwards the FLURRY_INIT broadcast to the service, which reads what it needs from the intent;
 * the action is compared ignoring case, and other actions are ignored.
 */
package com.netease.nemu_android_launcher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FlurryInitReceiver extends BroadcastReceiver {
    
    final AppService appService; 
    
    FlurryInitReceiver(AppService service) {
        appService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.netease.nemu_vapi_android.action.FLURRY_INIT".equalsIgnoreCase(action)) {
            appService.setFlurryVersion(intent);
        }
    }
}
